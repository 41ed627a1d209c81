/*
 * Caches one ITopicResponse per implementation class name, built through InstanceManager the first
 * time that name is asked for. It also keeps a replaceable default that falls back to
 * DefaultTopicResponse.
 */
package com.ai.ipu.push.server.topic;

import com.ai.ipu.basic.instance.InstanceManager;
import com.ai.ipu.push.server.topic.impl.DefaultTopicResponse;
import com.ai.ipu.push.server.util.PushServerException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 构造返回报文工具类
 *
 */
public class TopicResponseManager {
	private static ITopicResponse defaultTopicResponse;
	/**
	 * The concurrent map lets lookups skip the lock; creation still locks it so each class name is
	 * instantiated once.
	 */
	private static Map<String, ITopicResponse> instances = new ConcurrentHashMap<>();

	private TopicResponseManager() {
		throw new PushServerException("TopicResponseManager无法被实例化");
	}

	public static ITopicResponse createTopicResponse(String className) throws Exception {
		ITopicResponse topicResponse = instances.get(className);
		if (topicResponse == null) {
			synchronized (instances) {
				// Checked again under the lock because another thread may have stored an instance
				// after the first unlocked read.
				if (instances.get(className) == null) {
					Class<?> clazz = Class.forName(className);
					topicResponse = (ITopicResponse) InstanceManager.createBean(clazz);
					instances.put(className, topicResponse);
				}
			}

		}
		// Read from the map rather than the local variable, so a caller that lost the race gets
		// the stored instance. If Class.forName or creation throws, nothing is cached and the
		// exception reaches the caller.
		return instances.get(className);
	}

	/**
	 * 获取默认的ITopicResponse
	 * @return
	 */
	public static ITopicResponse getDefaultTopicResponse() {
		// 如果报文组装类为空，则指定默认的实现类
		if (defaultTopicResponse == null)
			defaultTopicResponse = new DefaultTopicResponse();
		return defaultTopicResponse;
	}

	/**
	 * 设置默认的ITopicResponse
	 */
	public static void setDefaultTopicResponse(ITopicResponse defaultTopicResponse) {
		TopicResponseManager.defaultTopicResponse = defaultTopicResponse;
	}


}
