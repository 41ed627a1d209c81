/*
 * Maps each MQTT message type to its built-in processor and to an optional custom processor
 * registered at runtime. The built-in table is filled once when the class loads. It covers
 * CONNECT, SUBSCRIBE, UNSUBSCRIBE, PUBLISH, PINGREQ and DISCONNECT, so any other type, such as
 * PUBACK, gets null from getProcesser.
 */
package com.ai.ipu.push.server.mqtt.processer;

import com.ai.ipu.push.server.mqtt.processer.impl.ConnectProcesser;
import com.ai.ipu.push.server.mqtt.processer.impl.DisconnectProcesser;
import com.ai.ipu.push.server.mqtt.processer.impl.PingreqProcesser;
import com.ai.ipu.push.server.mqtt.processer.impl.PublishProcesser;
import com.ai.ipu.push.server.mqtt.processer.impl.SubscribeProcesser;
import com.ai.ipu.push.server.mqtt.processer.impl.UnsubscribeProcesser;

import io.netty.handler.codec.mqtt.MqttMessageType;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 按消息类型取处理器
 *
 */
public class MqttProcesserManager {

	private static Map<MqttMessageType, IMqttProcesser> processers = new ConcurrentHashMap<>();
	/**
	 * Empty until registerDefineProcesser is called; lookups for types with no registration return
	 * null.
	 */
	private static Map<MqttMessageType, IMqttDefineProcesser> defineProcessers = new ConcurrentHashMap<>();

	static {
		processers.put(MqttMessageType.CONNECT, new ConnectProcesser());
		processers.put(MqttMessageType.SUBSCRIBE, new SubscribeProcesser());
		processers.put(MqttMessageType.UNSUBSCRIBE, new UnsubscribeProcesser());
		processers.put(MqttMessageType.PUBLISH, new PublishProcesser());
		processers.put(MqttMessageType.PINGREQ, new PingreqProcesser());
		processers.put(MqttMessageType.DISCONNECT, new DisconnectProcesser());
	}

	public static IMqttProcesser getProcesser(MqttMessageType type) {
		return processers.get(type);
	}

	public static IMqttDefineProcesser getDefineProcesser(MqttMessageType type) {
		return defineProcessers.get(type);
	}

	/**
	 * 注册自定义处理器，null取消注册
	 */
	public static void registerDefineProcesser(MqttMessageType type, IMqttDefineProcesser defineProcesser) {
		// ConcurrentHashMap rejects null values, so null is turned into a removal instead of a
		// put.
		if (defineProcesser == null) {
			defineProcessers.remove(type);
		} else {
			defineProcessers.put(type, defineProcesser);
		}
	}
}
