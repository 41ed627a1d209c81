/*
 * Records which clients have subscribed to one topic and the QoS each asked for. addClient and
 * removeClient change the id set and the QoS map together under the entity's own lock, so the two
 * collections stay in step with each other.
 */
package com.ai.ipu.push.server.mqtt.entity.stable;

import io.netty.handler.codec.mqtt.MqttQoS;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * topic 管理的客户端
 */

public class TopicClientEntity {
    private String topic;
    private Set<String> clientIds;
    private Map<String, MqttQoS> qosMap;

    public TopicClientEntity(String topic) {
        this.topic = topic;
        this.clientIds = new HashSet<>();
        this.qosMap = new HashMap<>();
    }

    public String getTopic() {
        return topic;
    }

    /**
     * topic 添加client
     * @param clientId
     * @param qos
     */
    public void addClient(String clientId, MqttQoS qos) {
        synchronized (this) {
            this.clientIds.add(clientId);
            // A client id that is already present keeps a single set entry, and its QoS is
            // replaced by the new value.
            this.qosMap.put(clientId, qos);
        }
    }

    /**
     * topic 移除client
     * @param clientId
     */
    public void removeClient(String clientId) {
        synchronized (this) {
            this.clientIds.remove(clientId);
            this.qosMap.remove(clientId);
        }
    }

    public Set<String> getClientIds() {
        return clientIds;
    }

    public Map<String, MqttQoS> getQosMap() {
        return qosMap;
    }
}
