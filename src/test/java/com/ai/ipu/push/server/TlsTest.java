/*
 * Runs TestServer in both TLS modes and connects Paho clients over SSL socket factories. The
 * server context takes its key and trust managers from TlsUtil, while the client side loads the
 * JKS keystores named in PushConstant.ssl from the test classpath. One-way mode must accept a
 * client without a certificate; two-way mode must accept one that presents the client keystore and
 * refuse one that does not.
 */
package com.ai.ipu.push.server;

import static org.junit.jupiter.api.Assertions.*;

import com.ai.ipu.push.server.util.PushConstant;
import com.ai.ipu.push.server.util.TlsUtil;

import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.junit.jupiter.api.Test;

import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

class TlsTest {

	/** 与MqttServer.start相同：1只给服务端证书，2同时校验客户端证书 */
	private static SSLContext serverContext(int sslCert) throws Exception {
		SSLContext sslCtx = SSLContext.getInstance("TLS");
		// SSLContext.init with null trust managers falls back to the installed default trust, so
		// only mode 2 gets TlsUtil's trust managers.
		sslCtx.init(TlsUtil.getKeyManager().getKeyManagers(), sslCert == 2 ? TlsUtil.getTrustManager().getTrustManagers() : null, null);
		return sslCtx;
	}

	private static KeyStore load(String jks, String password) throws Exception {
		KeyStore keyStore = KeyStore.getInstance("JKS");
		// A missing resource gives a null stream, and KeyStore.load with null creates an empty
		// store instead of throwing here.
		keyStore.load(TlsTest.class.getClassLoader().getResourceAsStream(jks), password.toCharArray());
		return keyStore;
	}

	/** 客户端信任服务端证书，withCert时出示客户端证书 */
	private static MqttConnectOptions clientOptions(boolean withCert) throws Exception {
		TrustManagerFactory trust = TrustManagerFactory.getInstance("PKIX");
		trust.init(load(PushConstant.ssl.SERVER_JKS, PushConstant.ssl.SERVER_AUTH));
		KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509");
		keys.init(load(PushConstant.ssl.CLIENT_JKS, PushConstant.ssl.CLIENT_AUTH), PushConstant.ssl.CLIENT_AUTH.toCharArray());
		SSLContext sslCtx = SSLContext.getInstance("TLS");
		// Without key managers the client has no certificate to present, which the two-way refusal
		// case relies on.
		sslCtx.init(withCert ? keys.getKeyManagers() : null, trust.getTrustManagers(), null);
		MqttConnectOptions options = new MqttConnectOptions();
		options.setMqttVersion(MqttConnectOptions.MQTT_VERSION_3_1_1);
		options.setSocketFactory(sslCtx.getSocketFactory());
		return options;
	}

	@Test
	void oneWayTlsServesClientWithoutCertificate() throws Exception {
		try (TestServer server = new TestServer(serverContext(1), 1)) {
			server.connect("tls1", clientOptions(false)).disconnect();
		}
	}

	@Test
	void twoWayTlsNeedsClientCertificate() throws Exception {
		try (TestServer server = new TestServer(serverContext(2), 2)) {
			server.connect("tls2", clientOptions(true)).disconnect();
			assertThrows(MqttException.class, () -> server.connect("tls2none", clientOptions(false)));
		}
	}
}
