/*
 * Builds each new connection's Netty pipeline: TLS at the head when an SSLContext is given, then
 * an idle watchdog and its event handler, the MQTT decoder and encoder, logging, metrics, the main
 * MQTT handler, and an optional custom handler after it. Inbound bytes therefore pass through
 * decryption, the idle check, decoding, logging and metrics before the main handler sees a
 * message.
 */
package com.ai.ipu.push.server.mqtt;

import com.ai.ipu.push.server.config.NettyServerConfig;
import com.ai.ipu.push.server.handler.AbstractDefineHandler;
import com.ai.ipu.push.server.handler.ChannelIdleTimeoutHandler;
import com.ai.ipu.push.server.metrics.MetricsHandler;
import com.ai.ipu.push.server.mqtt.handler.NettyMqttServerHandler;
import com.ai.ipu.push.server.util.DefineServerManager;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.mqtt.MqttDecoder;
import io.netty.handler.codec.mqtt.MqttEncoder;
import io.netty.handler.logging.LogLevel;
import io.netty.handler.logging.LoggingHandler;
import io.netty.handler.ssl.SslHandler;
import io.netty.handler.timeout.IdleStateHandler;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

public class MqttServerInitializer extends ChannelInitializer<SocketChannel> {

	private SSLContext sslCtx;
	private int sslCert;

	public MqttServerInitializer(SSLContext sslCtx, int sslCert) {
		this.sslCtx = sslCtx;
		this.sslCert = sslCert;
	}

	@Override
	public void initChannel(SocketChannel ch) throws Exception {
		// Each channel needs its own MqttDecoder because it holds partial-frame state between
		// reads, while the encoder keeps none and is shared through INSTANCE.
		MqttDecoder decoder = new MqttDecoder();
		MqttEncoder encoder = MqttEncoder.INSTANCE;

		ChannelPipeline pipeline = ch.pipeline();
		// tls
		if (sslCtx != null) {
			SSLEngine engine = sslCtx.createSSLEngine();
			// netty服务端必须设置
			engine.setUseClientMode(false);
			if (sslCert == 2) {
				// 校验客户端
				engine.setNeedClientAuth(true);
			}
			// addFirst keeps TLS ahead of every other handler, so the MQTT decoder only ever
			// receives decrypted bytes.
			pipeline.addFirst("ssl", new SslHandler(engine));
		}

		pipeline.addLast("idleStateHandler",
				new IdleStateHandler(NettyServerConfig.getChannelIdleTimeout(), 0, 0));
		pipeline.addAfter("idleStateHandler", "idleEventHandler", new ChannelIdleTimeoutHandler());

		pipeline.addLast("decoder", decoder);
		pipeline.addLast("encoder", encoder);
		pipeline.addLast("logging", new LoggingHandler(LogLevel.INFO));
		pipeline.addLast("metrics", new MetricsHandler());
		pipeline.addLast("handler", new NettyMqttServerHandler());

		AbstractDefineHandler defineHandler = DefineServerManager.takeDefineHandler();
		if (defineHandler != null) {
			// The custom handler is optional and sits directly after the main handler under the
			// name "event".
			pipeline.addAfter("handler", "event", defineHandler);
		}
	}

}
