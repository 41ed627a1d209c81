/*
 * Stores and reads values in a Netty channel's attribute map, chiefly the clientId saved on
 * CONNECT.
 */
package com.ai.ipu.push.server.util;

import io.netty.channel.Channel;
import io.netty.util.AttributeKey;

/**
 * channel属性工具类
 *
 */
public class NettyAttrUtil {

	/**
	 * AttributeKey.valueOf returns the same key for the same name, so any code that uses
	 * "CLIENT_ID" shares this value.
	 */
	private static final AttributeKey<String> ATTR_CLIENT_ID = AttributeKey.valueOf("CLIENT_ID");

	/**
	 * 取CONNECT时保存的clientId
	 */
	public static String takeClientId(Channel channel) {
		return getAttribute(channel, ATTR_CLIENT_ID);
	}

	public static void saveClientId(Channel channel, String clientId) {
		setAttribute(channel, ATTR_CLIENT_ID, clientId);
	}

	public static <T> T getAttribute(Channel channel, AttributeKey<T> key) {
		// Returns null when the attribute was never set, which is how callers detect a channel
		// before CONNECT.
		return channel.attr(key).get();
	}

	public static <T> void setAttribute(Channel channel, AttributeKey<T> key, T value) {
		channel.attr(key).set(value);
	}
}
