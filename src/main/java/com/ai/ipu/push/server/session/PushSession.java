/*
 * Holds the per-connection state the push server keeps for one device: the Netty channel, an id
 * taken from the channel's long id text, and account, heartbeat, host, bind time and device
 * details. The account and heartbeat setters write both the field and a channel attribute, so code
 * holding only the Channel can read them. The generic attribute methods reach that same attribute
 * map by name. Host names the machine that owns the session, and isLocalhost and equals compare it
 * with this machine's address.
 */
package com.ai.ipu.push.server.session;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.util.Attribute;
import io.netty.util.AttributeKey;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * 对每一个连接到服务器的设备，创建一个session对象，以channelId为标识
 */
public class PushSession {
    protected static final ILogger log = IpuLoggerFactory.createLogger(PushSession.class);

    /**
     * Netty pools keys by name, so getAttribute("account") and this constant address the same
     * channel attribute; the same holds for the other two keys.
     */
    public static final AttributeKey<String> KEY_ACCOUNT = AttributeKey.valueOf("account");
    public static final AttributeKey<Long> KEY_HEARTBEAT = AttributeKey.valueOf("heartbeat");
    public static final AttributeKey<Long> KEY_BIND_TIME = AttributeKey.valueOf("bindtime");

    private Channel channel;// 会话信道
    private String sessionId;// 会话Id
    /**
     * Kept in step with the KEY_HEARTBEAT channel attribute by setHeartbeat.
     */
    private Long heartbeat;// 心跳
    /**
     * Compared with the local host address in isLocalhost; stays null until setHost is called.
     */
    private String host;// 所在机器地址
    private String account;// 用户帐号
    /**
     * Unlike account and heartbeat, this is held only here: setBindTime does not write
     * KEY_BIND_TIME to the channel.
     */
    private Long bindTime;// 绑定时间
    private String deviceId;
    private String deviceType;// 设备类型
    private String deviceModel;// 设备型号

    public PushSession(ChannelHandlerContext ctx) {
        this.channel = ctx.channel();
        // The long text form of the channel id serves as the session id, so two sessions built on
        // the same channel get equal ids.
        this.sessionId = channel.id().asLongText();
    }

    /**
     * 获取会话信道
     * 
     * @return
     */
    public Channel getChannel() {
        return channel;
    }

    /**
     * 获取会话Id
     * 
     * @return
     */
    public String getSessionId() {
        return sessionId;
    }

    /**
     * 心跳
     * 
     * @return
     */
    public Long getHeartbeat() {
        return heartbeat;
    }

    /**
     * 更新心跳
     * 
     * @param heartbeat
     */
    public void setHeartbeat(Long heartbeat) {
        // The constructor sets the channel; this check only skips the attribute write when the
        // context handed back no channel.
        if (channel != null) {
            Attribute<Long> attribute = channel.attr(KEY_HEARTBEAT);
            attribute.set(heartbeat);
        }

        this.heartbeat = heartbeat;
    }

    /**
     * 获取自定义属性
     * 
     * @param key
     * @return
     */
    public Object getAttribute(String key) {
        if (channel != null) {
            // valueOf returns the pooled key for this name, so repeated calls with one string read
            // the same slot, including slots written through KEY_ACCOUNT or KEY_HEARTBEAT.
            AttributeKey<Object> attrKey = AttributeKey.valueOf(key);
            Attribute<Object> attribute = channel.attr(attrKey);
            return attribute.get();
        }

        return null;
    }

    /**
     * 设置自定义属性
     * 
     * @param key
     * @param value
     */
    public void setAttribute(String key, Object value) {
        if (channel != null) {
            AttributeKey<Object> attrKey = AttributeKey.valueOf(key);
            Attribute<Object> attribute = channel.attr(attrKey);
            attribute.set(value);
        }
    }

    /**
     * 删除自定义属性
     * 
     * @param key
     */
    public void removeAttribute(String key) {
        if (channel != null) {
            AttributeKey<Object> attrKey = AttributeKey.valueOf(key);
            Attribute<Object> attribute = channel.attr(attrKey);
            // Clearing sets the value to null rather than removing the attribute, which is enough
            // for contains to report false afterwards.
            attribute.set(null);
        }
    }

    /**
     * 是否包括自定义属性
     * 
     * @param key
     * @return
     */
    public boolean contains(String key) {
        if (channel != null) {
            AttributeKey<Object> attrKey = AttributeKey.valueOf(key);
            Attribute<Object> attribute = channel.attr(attrKey);
            // A stored null and a key that was never set both count as absent.
            return attribute.get() != null;
        }

        return false;
    }

    /**
     * 判断Session是否存在本机
     * 
     * @return
     */
    public boolean isLocalhost() {
        try {
            // The local address is looked up on every call; a session whose host is null or holds
            // another machine's address yields false.
            String ip = InetAddress.getLocalHost().getHostAddress();
            return ip.equals(host);
        } catch (UnknownHostException e) {
            log.error("pushSession 获取ip异常：" + e.getMessage());
            return false;
        }
    }

    /**
     * 比较两个PushSession对象是否相等
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof PushSession) {
            PushSession other = (PushSession) o;

            // The other session must live on this machine. Once that holds, its host equals the
            // local address and is not null, so the host comparison below cannot throw.
            if (!other.isLocalhost())
                return false;

            // Sessions then match only on channel id and host; account and device fields are not
            // compared.
            if (!other.getSessionId().equals(this.sessionId))
                return false;

            if (!other.getHost().equals(host))
                return false;

            return true;
        }

        return false;
    }

    /**
     * @return the host
     */
    public String getHost() {
        return host;
    }

    /**
     * @param host the host to set
     */
    public void setHost(String host) {
        this.host = host;
    }

    /**
     * @return the account
     */
    public String getAccount() {
        return account;
    }

    /**
     * 设置用户账号ID
     * 
     * @param account the account to set
     */
    public void setAccount(String account) {
        // Mirrors the account into KEY_ACCOUNT so it can be read from the Channel alone.
        if (channel != null) {
            Attribute<String> attribute = channel.attr(KEY_ACCOUNT);
            attribute.set(account);
        }

        this.account = account;
    }

    /**
     * 获取session绑定的时间
     * 
     * @return
     */
    public Long getBindTime() {
        return bindTime;
    }

    /**
     * 设置session绑定的时间
     * 
     * @param bindTime
     */
    public void setBindTime(Long bindTime) {
        this.bindTime = bindTime;
    }

    /**
     * 设置设备ID
     *
     * @param deviceId
     */
    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    /**
     * 获取设备ID
     *
     * @return
     */
    public String getDeviceId() {
        return this.deviceId;
    }

    public String getDeviceType() {
        return deviceType;
    }

    /**
     * 设置设备类型
     *
     * @param deviceType the device_type to set
     */
    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    /**
     * 设置设备型号
     *
     * @param deviceModel the device_model to set
     */
    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }
}
