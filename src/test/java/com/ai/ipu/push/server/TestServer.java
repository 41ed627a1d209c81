package com.ai.ipu.push.server;

import com.ai.ipu.push.server.mqtt.MqttServerInitializer;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.SSLContext;

/**
 * 测试用服务：与MqttServer.start相同的pipeline，只监听127.0.0.1的空闲端口
 */
class TestServer implements AutoCloseable {

	private final EventLoopGroup group = new NioEventLoopGroup();
	final int port;

	TestServer(SSLContext sslCtx, int sslCert) throws Exception {
		// Port 0 lets the OS pick a free port; sync waits for the bind so the real port can be
		// read back.
		Channel channel = new ServerBootstrap().group(group).channel(NioServerSocketChannel.class)
				.childHandler(new MqttServerInitializer(sslCtx, sslCert)).bind("127.0.0.1", 0).sync().channel();
		port = ((InetSocketAddress) channel.localAddress()).getPort();
	}

	TestServer() throws Exception {
		this(null, 0);
	}

	MqttClient connect(String clientId, MqttConnectOptions options) throws Exception {
		// Options carrying a socket factory mean TLS, so the scheme becomes ssl.
		MqttClient client = new MqttClient((options.getSocketFactory() == null ? "tcp" : "ssl") + "://127.0.0.1:" + port, clientId, new MemoryPersistence());
		client.setTimeToWait(5000);
		client.connect(options);
		return client;
	}

	MqttClient connect(String clientId) throws Exception {
		MqttConnectOptions options = new MqttConnectOptions();
		// A 1 second keep-alive makes idle Paho clients ping every second.
		options.setKeepAliveInterval(1);
		options.setMqttVersion(MqttConnectOptions.MQTT_VERSION_3_1_1);
		return connect(clientId, options);
	}

	/**
	 * 原始socket连接，发送CONNECT并读CONNACK，用于ping、空闲与异常断开
	 */
	Socket rawConnect(String clientId) throws Exception {
		Socket socket = new Socket("127.0.0.1", port);
		socket.setSoTimeout(10000);
		byte[] id = clientId.getBytes(StandardCharsets.UTF_8);
		OutputStream out = socket.getOutputStream();
		// Remaining length 12 covers name length (2), MQTT (4), level 4 (1), clean session flag 2
		// (1), 60 s keep-alive (2) and id length (2); as one byte it fits ids up to 115 bytes,
		// since 12 + 115 = 127.
		out.write(new byte[] { 0x10, (byte) (12 + id.length), 0, 4, 'M', 'Q', 'T', 'T', 4, 2, 0, 60, 0, (byte) id.length });
		out.write(id);
		byte[] connack = new byte[4];
		new DataInputStream(socket.getInputStream()).readFully(connack);
		// Byte 3 of CONNACK is the return code, 0 only when accepted.
		if (connack[0] != 0x20 || connack[3] != 0) {
			throw new IllegalStateException("CONNACK refused");
		}
		return socket;
	}

	@Override
	public void close() {
		group.shutdownGracefully();
	}
}
