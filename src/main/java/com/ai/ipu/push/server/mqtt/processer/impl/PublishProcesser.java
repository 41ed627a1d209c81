/*
 * Sends a PUBLISH to every active subscriber of exactly the same topic name, then acknowledges the
 * publisher when needed. Subscribers come from MqttServerTool's topic map and their channels from
 * its clientId map. The outgoing message is built by the default topic response.
 */
package com.ai.ipu.push.server.mqtt.processer.impl;

import com.ai.ipu.push.server.mqtt.entity.stable.TopicClientEntity;
import com.ai.ipu.push.server.mqtt.processer.IMqttProcesser;
import com.ai.ipu.push.server.mqtt.tool.MqttServerTool;
import com.ai.ipu.push.server.topic.TopicResponseManager;

import io.netty.buffer.ByteBufUtil;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.mqtt.MqttFixedHeader;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttMessageFactory;
import io.netty.handler.codec.mqtt.MqttMessageIdVariableHeader;
import io.netty.handler.codec.mqtt.MqttMessageType;
import io.netty.handler.codec.mqtt.MqttPublishMessage;
import io.netty.handler.codec.mqtt.MqttQoS;

import java.util.ArrayList;

/**
 * PUBLISH：发给订阅该topic的每个客户端，QoS取发布与订阅中较低者；QoS 1回复PUBACK
 *
 */
public class PublishProcesser implements IMqttProcesser {

	@Override
	public MqttMessage process(ChannelHandlerContext ctx, MqttMessage msg) throws Exception {
		MqttPublishMessage publish = (MqttPublishMessage) msg;
		String topic = publish.variableHeader().topicName();
		int messageId = publish.variableHeader().packetId();
		MqttQoS publishQos = publish.fixedHeader().qosLevel();

		TopicClientEntity topicClient = MqttServerTool.takeTopicClient(topic);
		if (topicClient != null) {
			// 消息处理后会被释放，这里复制payload
			byte[] payload = ByteBufUtil.getBytes(publish.payload());
			// 与订阅、取消订阅同锁，读取时集合不被其他线程修改
			synchronized (topicClient) {
				// Loops over a copy of the id set, so a change to the entity's set during delivery
				// cannot disturb the iteration.
				for (String clientId : new ArrayList<>(topicClient.getClientIds())) {
					Channel channel = MqttServerTool.takeClientChannel(clientId);
					MqttQoS subscribeQos = topicClient.getQosMap().get(clientId);
					// Skips a client whose channel is unknown or closed, or that has no QoS entry
					// for this topic.
					if (channel != null && channel.isActive() && subscribeQos != null) {
						// For example, a QoS 1 publish reaches a QoS 0 subscriber at QoS 0,
						// because min(1, 0) is 0.
						MqttQoS qos = MqttQoS.valueOf(Math.min(publishQos.value(), subscribeQos.value()));
						// The same byte array and the publisher's messageId are used for every
						// subscriber.
						channel.writeAndFlush(TopicResponseManager.getDefaultTopicResponse().createResponse(topic, payload, qos, messageId));
					}
				}
			}
		}

		// Only QoS 1 gets a PUBACK. QoS 0 and QoS 2 publishes return null, so nothing is sent
		// back.
		if (publishQos == MqttQoS.AT_LEAST_ONCE) {
			MqttFixedHeader fixedHeader = new MqttFixedHeader(MqttMessageType.PUBACK, false, MqttQoS.AT_MOST_ONCE, false, 0);
			return MqttMessageFactory.newMessage(fixedHeader, MqttMessageIdVariableHeader.from(messageId), null);
		}
		return null;
	}
}
