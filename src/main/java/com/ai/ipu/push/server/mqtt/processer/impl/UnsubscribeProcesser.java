/*
 * Removes the connected client from each listed topic and answers with an UNSUBACK.
 */
package com.ai.ipu.push.server.mqtt.processer.impl;

import com.ai.ipu.push.server.mqtt.entity.stable.TopicClientEntity;
import com.ai.ipu.push.server.mqtt.processer.IMqttProcesser;
import com.ai.ipu.push.server.mqtt.tool.MqttServerTool;
import com.ai.ipu.push.server.util.NettyAttrUtil;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.mqtt.MqttFixedHeader;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttMessageFactory;
import io.netty.handler.codec.mqtt.MqttMessageType;
import io.netty.handler.codec.mqtt.MqttQoS;
import io.netty.handler.codec.mqtt.MqttUnsubscribeMessage;

/**
 * UNSUBSCRIBE：客户端移出topic，回复UNSUBACK
 *
 */
public class UnsubscribeProcesser implements IMqttProcesser {

	@Override
	public MqttMessage process(ChannelHandlerContext ctx, MqttMessage msg) throws Exception {
		MqttUnsubscribeMessage unsubscribe = (MqttUnsubscribeMessage) msg;
		String clientId = NettyAttrUtil.takeClientId(ctx.channel());
		for (String topic : unsubscribe.payload().topics()) {
			// Topics that nobody ever subscribed to have no entry and are skipped.
			TopicClientEntity topicClient = MqttServerTool.takeTopicClient(topic);
			if (topicClient != null) {
				topicClient.removeClient(clientId);
			}
		}
		MqttFixedHeader fixedHeader = new MqttFixedHeader(MqttMessageType.UNSUBACK, false, MqttQoS.AT_MOST_ONCE, false, 0);
		// The UNSUBACK echoes the request's variable header to carry its message id. It is sent
		// even if the client was not subscribed to any of the topics.
		return MqttMessageFactory.newMessage(fixedHeader, unsubscribe.variableHeader(), null);
	}
}
