/*
 * Keeps the server's shared in-memory state in three concurrent maps: clientId to channel, topic
 * to its subscribers, and channel id to the release flag set by DISCONNECT. CONNECT fills the
 * first map, SUBSCRIBE the second and DISCONNECT the third. releaseClient clears a channel's
 * entries from all three.
 */
package com.ai.ipu.push.server.mqtt.tool;

import com.ai.ipu.push.server.mqtt.entity.stable.TopicClientEntity;
import com.ai.ipu.push.server.util.NettyAttrUtil;

import io.netty.channel.Channel;
import io.netty.channel.ChannelId;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * mqtt客户端、topic与释放标识的管理
 *
 */
public class MqttServerTool {

	// <clientId, channel>
	private static Map<String, Channel> clientChannels = new ConcurrentHashMap<>();
	// <topic, 订阅的客户端>
	private static Map<String, TopicClientEntity> topicClients = new ConcurrentHashMap<>();
	// <channelId, 释放标识>
	private static Map<ChannelId, Boolean> releaseFlags = new ConcurrentHashMap<>();

	public static boolean isReleaseFlag(ChannelId channelId) {
		// A channel with no entry counts as not flagged.
		return Boolean.TRUE.equals(releaseFlags.get(channelId));
	}

	public static void setReleaseFlag(ChannelId channelId, boolean releaseFlag) {
		releaseFlags.put(channelId, releaseFlag);
	}

	public static void saveClientChannel(String clientId, Channel channel) {
		clientChannels.put(clientId, channel);
	}

	public static Channel takeClientChannel(String clientId) {
		return clientChannels.get(clientId);
	}

	public static TopicClientEntity takeTopicClient(String topic) {
		return topicClients.get(topic);
	}

	public static TopicClientEntity takeOrCreateTopicClient(String topic) {
		// computeIfAbsent creates at most one entity per topic, even when two subscriptions race.
		return topicClients.computeIfAbsent(topic, TopicClientEntity::new);
	}

	/**
	 * 释放客户端资源：订阅、clientId与channel的对应及释放标识
	 */
	public static void releaseClient(Channel channel) {
		String clientId = NettyAttrUtil.takeClientId(channel);
		if (clientId != null) {
			// Visits every topic, so the cost of a release grows with the number of topics, not
			// just the client's own subscriptions.
			for (TopicClientEntity topicClient : topicClients.values()) {
				topicClient.removeClient(clientId);
			}
			// Removes the mapping only if it still points at this channel, so a newer connection
			// that reused the clientId keeps its entry.
			clientChannels.remove(clientId, channel);
		}
		// The flag is cleared even for a channel that never sent CONNECT.
		releaseFlags.remove(channel.id());
	}
}
