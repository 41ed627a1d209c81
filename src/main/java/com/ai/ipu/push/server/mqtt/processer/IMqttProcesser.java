package com.ai.ipu.push.server.mqtt.processer;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.mqtt.MqttMessage;

/**
 * mqtt消息默认处理器，每种消息类型一个
 *
 */
public interface IMqttProcesser {

	/**
	 * @return 回给客户端的消息，null不回复
	 */
	MqttMessage process(ChannelHandlerContext ctx, MqttMessage msg) throws Exception;
}
