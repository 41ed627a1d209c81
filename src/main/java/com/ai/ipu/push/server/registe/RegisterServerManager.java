/*
 * Registers this server with a management service by sending one form-encoded HTTP POST. The POST
 * carries the register key, the server type and this server's host:port. The URL and form values
 * come from push-config.xml and the port from DefineServerManager, so the port must be saved
 * before register is called.
 */
package com.ai.ipu.push.server.registe;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.push.server.INettyServer;
import com.ai.ipu.push.server.config.PushConfig;
import com.ai.ipu.push.server.util.DefineServerManager;
import com.ai.ipu.push.server.util.PushConstant;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * 集群模式下向管理服务注册本服务
 *
 */
public class RegisterServerManager {

	protected static final ILogger log = IpuLoggerFactory.createLogger(RegisterServerManager.class);

	/**
	 * 向mgmtServer发送一次注册请求，失败只记录日志
	 */
	public static void register(INettyServer server, String host) {
		String mgmtServer = PushConfig.getValue(PushConstant.Config.MGMT_SERVER);
		String address = host + ":" + DefineServerManager.takeServerPort();
		try {
			// Builds three form fields. In the test this gives
			// serverRegisterKey=testKey&mqttServerType=mqtt&address=host:18830 once decoded.
			String body = PushConstant.Config.SERVER_REGISTER_KEY + "=" + encode(PushConfig.getValue(PushConstant.Config.SERVER_REGISTER_KEY))
					+ "&" + PushConstant.Config.MGMT_SERVER_TYPE + "=" + encode(PushConfig.getValue(PushConstant.Config.MGMT_SERVER_TYPE))
					+ "&address=" + encode(address);
			HttpURLConnection conn = (HttpURLConnection) new URL(mgmtServer).openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(5000);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream out = conn.getOutputStream()) {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
			// Reading the response code sends the request and waits for the reply. Any status,
			// including an error status, is only logged and never retried.
			int code = conn.getResponseCode();
			conn.disconnect();
			log.info("注册服务" + server.getClass().getSimpleName() + "[" + address + "]到" + mgmtServer + "，返回：" + code);
		} catch (Exception e) {
			log.error("注册服务" + server.getClass().getSimpleName() + "[" + address + "]到" + mgmtServer + "失败：" + e);
		}
	}

	private static String encode(String value) {
		// String.valueOf turns a missing value into the text "null" instead of throwing.
		return URLEncoder.encode(String.valueOf(value), StandardCharsets.UTF_8);
	}
}
