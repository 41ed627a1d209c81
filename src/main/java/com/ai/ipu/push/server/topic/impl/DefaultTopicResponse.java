/*
 * Builds a plain PUBLISH with the given topic, QoS and message id, wrapping the payload bytes
 * unchanged.
 */
package com.ai.ipu.push.server.topic.impl;

import com.ai.ipu.push.server.topic.ITopicResponse;

import io.netty.buffer.Unpooled;
import io.netty.handler.codec.mqtt.MqttFixedHeader;
import io.netty.handler.codec.mqtt.MqttMessageType;
import io.netty.handler.codec.mqtt.MqttPublishMessage;
import io.netty.handler.codec.mqtt.MqttPublishVariableHeader;
import io.netty.handler.codec.mqtt.MqttQoS;

/**
 * 默认报文组装：原样转发payload
 *
 */
public class DefaultTopicResponse implements ITopicResponse {

	@Override
	public MqttPublishMessage createResponse(String topic, byte[] payload, MqttQoS qos, int messageId) {
		MqttFixedHeader fixedHeader = new MqttFixedHeader(MqttMessageType.PUBLISH, false, qos, false, 0);
		// wrappedBuffer does not copy, so each message shares the caller's array; the array must
		// stay unchanged until every message has been written.
		return new MqttPublishMessage(fixedHeader, new MqttPublishVariableHeader(topic, messageId), Unpooled.wrappedBuffer(payload));
	}
}
