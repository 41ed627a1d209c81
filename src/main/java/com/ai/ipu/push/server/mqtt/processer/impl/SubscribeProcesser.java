/*
 * Adds the connected client to each requested topic and replies with a SUBACK that lists one
 * granted QoS per topic, in request order.
 */
package com.ai.ipu.push.server.mqtt.processer.impl;

import com.ai.ipu.push.server.mqtt.processer.IMqttProcesser;
import com.ai.ipu.push.server.mqtt.tool.MqttServerTool;
import com.ai.ipu.push.server.util.NettyAttrUtil;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.mqtt.MqttFixedHeader;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttMessageFactory;
import io.netty.handler.codec.mqtt.MqttMessageType;
import io.netty.handler.codec.mqtt.MqttQoS;
import io.netty.handler.codec.mqtt.MqttSubAckPayload;
import io.netty.handler.codec.mqtt.MqttSubscribeMessage;
import io.netty.handler.codec.mqtt.MqttTopicSubscription;

import java.util.ArrayList;
import java.util.List;

/**
 * SUBSCRIBE：客户端加入topic，回复SUBACK；没有QoS 2流程，授予的QoS最高为1
 *
 */
public class SubscribeProcesser implements IMqttProcesser {

	@Override
	public MqttMessage process(ChannelHandlerContext ctx, MqttMessage msg) throws Exception {
		MqttSubscribeMessage subscribe = (MqttSubscribeMessage) msg;
		String clientId = NettyAttrUtil.takeClientId(ctx.channel());
		List<Integer> grantedQos = new ArrayList<>();
		for (MqttTopicSubscription subscription : subscribe.payload().topicSubscriptions()) {
			// The requested QoS is capped at 1: a request for 2 is granted 1, and requests for 0
			// or 1 stay as they are.
			MqttQoS qos = MqttQoS.valueOf(Math.min(subscription.qualityOfService().value(), MqttQoS.AT_LEAST_ONCE.value()));
			// A topic entry is created on its first subscription. PublishProcesser later reads the
			// QoS stored here for each client.
			MqttServerTool.takeOrCreateTopicClient(subscription.topicName()).addClient(clientId, qos);
			grantedQos.add(qos.value());
		}
		MqttFixedHeader fixedHeader = new MqttFixedHeader(MqttMessageType.SUBACK, false, MqttQoS.AT_MOST_ONCE, false, 0);
		// The SUBACK reuses the SUBSCRIBE's variable header, so it echoes the message id the
		// client is waiting for.
		return MqttMessageFactory.newMessage(fixedHeader, subscribe.variableHeader(), new MqttSubAckPayload(grantedQos));
	}
}
