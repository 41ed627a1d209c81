/*
 * Runs the server against a local UDP socket, a captured stderr and a stub HTTP management
 * service. It checks the connect and disconnect log lines, the metrics summary line and cluster
 * registration. TestServer is used as a closeable server that exposes its port and connects
 * clients by id.
 */
package com.ai.ipu.push.server;

import static org.junit.jupiter.api.Assertions.*;

import com.ai.ipu.push.server.config.PushConfig;
import com.ai.ipu.push.server.mqtt.MqttServer;
import com.ai.ipu.push.server.registe.RegisterServerManager;
import com.ai.ipu.push.server.util.DefineServerManager;
import com.ai.ipu.push.server.util.IpUtil;
import com.ai.ipu.push.server.util.PushConstant;

import com.sun.net.httpserver.HttpServer;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * 测试配置（src/test/resources/push-config.xml）把UDP日志与管理服务指向本机
 */
class LogMetricsClusterTest {

	@Test
	void connectAndDisconnectSentByUdp() throws Exception {
		int udpPort = Integer.parseInt(PushConfig.getValue(PushConstant.Config.UDP_LOG_PORT));
		// The socket is bound before the client connects, so no datagram arrives before anyone is
		// listening.
		try (DatagramSocket socket = new DatagramSocket(udpPort, InetAddress.getLoopbackAddress()); TestServer server = new TestServer()) {
			socket.setSoTimeout(5000);
			server.connect("udp1").disconnect();
			List<String> lines = new ArrayList<>();
			// Waits for three datagrams: connect, disconnect and the default disconnect listener.
			// Each receive fails after 5 seconds.
			while (lines.size() < 3) {
				DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
				socket.receive(packet);
				lines.add(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8));
			}
			// Time must match yyyy-MM-dd HH:mm:ss. The remote port is any number, because the
			// client picks an ephemeral port.
			String fields = "##clientId:udp1##time:\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d##localHost:127.0.0.1##localPort:" + server.port
					+ "##remoteHost:127.0.0.1##remotePort:\\d+";
			assertTrue(lines.get(0).matches("logCode:100##event:建立连接" + fields), lines.get(0));
			assertTrue(lines.get(1).matches("logCode:101##event:断开连接" + fields), lines.get(1));
			// 默认的断开监听器
			assertEquals("101##udp1##释放客户端资源", lines.get(2));
		}
	}

	@Test
	void metricsLineCountsPublish() throws Exception {
		PrintStream err = System.err;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		// The summary line is expected to reach stderr through the logger, so stderr is swapped
		// before the server starts and restored in finally.
		System.setErr(new PrintStream(captured, true, StandardCharsets.UTF_8));
		try (TestServer server = new TestServer()) {
			// 默认keepalive，测试期间没有PINGREQ
			MqttConnectOptions options = new MqttConnectOptions();
			options.setMqttVersion(MqttConnectOptions.MQTT_VERSION_3_1_1);
			MqttClient client = server.connect("metrics1", options);
			// QoS 0 with no subscriber on m/t, so nothing is forwarded and no PUBACK is written,
			// which leaves the biz write counts at 0.
			client.publish("m/t", "abcde".getBytes(), 0, false);
			client.disconnect();
			// Polls up to 100 times at 50 ms each, about 5 seconds, because the line is logged
			// when the channel closes, after disconnect has returned.
			for (int i = 0; i < 100 && !captured.toString(StandardCharsets.UTF_8).contains("clientId:metrics1 "); i++) {
				Thread.sleep(50);
			}
		} finally {
			System.setErr(err);
		}
		String line = captured.toString(StandardCharsets.UTF_8).lines().filter(l -> l.contains("clientId:metrics1 ")).findFirst().orElseThrow();
		// channel：CONNECT、PUBLISH、DISCONNECT三次读，CONNACK、DISCONNECT两次写
		assertTrue(line.contains("read_count:3,write_count:2,biz_read_count:1,biz_write_count:0,biz_read_byte_count:5,biz_write_byte_count:0,exception_count:0 clientId"), line);
		// The client has one read fewer than the channel because CONNECT is read before its
		// clientId is saved. Both writes, CONNACK and DISCONNECT, come after the id is saved.
		assertTrue(line.contains("clientId:metrics1 read_count:2,write_count:2,biz_read_count:1,biz_write_count:0,biz_read_byte_count:5"), line);
	}

	@Test
	void clusterRegistersWithManagementServer() throws Exception {
		URI mgmt = URI.create(PushConfig.getValue(PushConstant.Config.MGMT_SERVER));
		LinkedBlockingQueue<String> requests = new LinkedBlockingQueue<>();
		HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), mgmt.getPort()), 0);
		http.createContext(mgmt.getPath(), exchange -> {
			requests.add(exchange.getRequestMethod() + " " + URLDecoder.decode(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), StandardCharsets.UTF_8));
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		http.start();
		try {
			// register reads the port from DefineServerManager, so the port is saved first.
			DefineServerManager.saveServerPort(18830);
			// 与MqttServer.start相同的调用
			assertTrue(PushConfig.isCluster());
			RegisterServerManager.register(new MqttServer(18830), IpUtil.getHostAddress());
			// The stub URL-decodes the body, so the expected string holds the plain values.
			assertEquals("POST serverRegisterKey=testKey&mqttServerType=mqtt&address=" + IpUtil.getHostAddress() + ":18830", requests.poll(5, TimeUnit.SECONDS));
			// A second request within 200 ms would mean register posts more than once.
			assertNull(requests.poll(200, TimeUnit.MILLISECONDS));
		} finally {
			http.stop(0);
		}
	}
}
