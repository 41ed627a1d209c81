/*
 * Answers DISCONNECT by marking the channel for release and returning a DISCONNECT message to send
 * back.
 */
package com.ai.ipu.push.server.mqtt.processer.impl;

import com.ai.ipu.push.server.mqtt.processer.IMqttProcesser;
import com.ai.ipu.push.server.mqtt.tool.MqttServerTool;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.mqtt.MqttFixedHeader;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttMessageType;
import io.netty.handler.codec.mqtt.MqttQoS;

/**
 * DISCONNECT：设置释放标识，返回DISCONNECT由handler发送后关闭连接，连接断开时释放资源
 *
 */
public class DisconnectProcesser implements IMqttProcesser {

	@Override
	public MqttMessage process(ChannelHandlerContext ctx, MqttMessage msg) throws Exception {
		// The flag is keyed by channel id, not clientId, so it is set even for a channel that
		// never completed CONNECT.
		MqttServerTool.setReleaseFlag(ctx.channel().id(), true);
		return new MqttMessage(new MqttFixedHeader(MqttMessageType.DISCONNECT, false, MqttQoS.AT_MOST_ONCE, false, 0));
	}
}
