/*
 * Replies to every PINGREQ with a bare PINGRESP and keeps no state.
 */
package com.ai.ipu.push.server.mqtt.processer.impl;

import com.ai.ipu.push.server.mqtt.processer.IMqttProcesser;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.mqtt.MqttFixedHeader;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttMessageType;
import io.netty.handler.codec.mqtt.MqttQoS;

/**
 * PINGREQ：回复PINGRESP
 *
 */
public class PingreqProcesser implements IMqttProcesser {

	@Override
	public MqttMessage process(ChannelHandlerContext ctx, MqttMessage msg) throws Exception {
		// PINGRESP has no variable header or payload, so a fixed header with remaining length 0 is
		// the whole message.
		return new MqttMessage(new MqttFixedHeader(MqttMessageType.PINGRESP, false, MqttQoS.AT_MOST_ONCE, false, 0));
	}
}
