package com.ai.ipu.push.server.mqtt.processer;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.mqtt.MqttMessage;

/**
 * 自定义处理器，在默认处理前后调用
 *
 */
public interface IMqttDefineProcesser {

	/**
	 * 处理前，返回false丢弃消息
	 */
	boolean doStart(ChannelHandlerContext ctx, MqttMessage msg);

	/**
	 * 默认处理后，返回false不发送回复
	 */
	boolean doProcesser(ChannelHandlerContext ctx, MqttMessage msg, MqttMessage ackMessage);

	/**
	 * 处理结束后
	 */
	void doEnd(ChannelHandlerContext ctx, MqttMessage msg, MqttMessage ackMessage);
}
