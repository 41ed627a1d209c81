package com.ai.ipu.push.server;

/**
 * netty服务接口
 *
 */
public interface INettyServer {

	/**
	 * 启动服务
	 */
	void start() throws Exception;

	/**
	 * 关闭服务
	 */
	void shutdown();
}
