/*
 * Callback that receives the channel once its client resources are released.
 */
package com.ai.ipu.push.server.disconnect;

import io.netty.channel.Channel;

/**
 * 断开连接监听器，客户端资源释放后调用
 *
 */
public interface IDisconnect {

	void sendLog(Channel channel);
}
