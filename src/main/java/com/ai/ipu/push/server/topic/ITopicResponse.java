/*
 * Builds the PUBLISH message sent to one subscriber from the topic, payload bytes, granted QoS and
 * message id.
 */
package com.ai.ipu.push.server.topic;

import io.netty.handler.codec.mqtt.MqttPublishMessage;
import io.netty.handler.codec.mqtt.MqttQoS;

/**
 * 构造发给一个订阅者的PUBLISH报文
 *
 */
public interface ITopicResponse {

	MqttPublishMessage createResponse(String topic, byte[] payload, MqttQoS qos, int messageId);
}
