package com.ai.ipu.push.server.util;

import com.ai.ipu.basic.doc.NonJavaDoc;
import com.ai.ipu.push.server.INettyServer;
import com.ai.ipu.push.server.auth.AuthManager;
import com.ai.ipu.push.server.auth.IAuthenticator;
import com.ai.ipu.push.server.disconnect.DisconnectManager;
import com.ai.ipu.push.server.disconnect.IDisconnect;
import com.ai.ipu.push.server.handler.AbstractDefineHandler;

import java.util.HashMap;
import java.util.Map;

/**
 * 自定义netty server 管理工具
 *
 */
public class DefineServerManager {

	// 自定义netty服务的Map <自定义服务名,自定义服务类>
	private static Map<String, Class<? extends INettyServer>> servers = new HashMap<String, Class<? extends INettyServer>>();
	// NettyServer启动端口
	private static int serverPort;
	// http请求的端口
	private static int httpPort;
	// 自定义netty服务的处理类
	private static AbstractDefineHandler defineHandler;

	/**
	 * 注册自定义netty服务
	 *
	 * @param key 自定义服务名
	 * @param serverClass 服务类class对象
	 */
	public static void registerDefineServer(String key, Class<? extends INettyServer> serverClass) {
		// Registering an existing key replaces the earlier class. takeDefineServer returns null
		// for a key never registered.
		servers.put(key, serverClass);
	}

	/**
	 * 取自定义netty服务类
	 *
	 * @param key 自定义服务名
	 * @return 自定义服务类
	 */
	public static Class<? extends INettyServer> takeDefineServer(String key) {
		return servers.get(key);
	}

	/**
	 * 保存NettyServer启动端口
	 *
	 * @param serverPort NettyServer启动端口
	 */
	public static void saveServerPort(int serverPort) {
		// Both ports are 0 until saved, so takeServerPort and takeHttpPort return 0 if save was
		// never called.
		DefineServerManager.serverPort = serverPort;
	}

	/**
	 * 保存http的请求的端口
	 * @param httpPort http请求的端口
	 */
	public static void saveHttpPort(int httpPort) {
		DefineServerManager.httpPort = httpPort;
	}

	/**
	 * 取NettyServer启动端口
	 *
	 * @return 启动端口
	 */
	public static int takeServerPort() {
		return serverPort;
	}

	/**
	 * 取http端口
	 * @return http端口
	 */
	public static int takeHttpPort() {
		return httpPort;
	}

	/**
	 * 注册授权器
	 *
	 * @param auth  自定义授权器
	 */
	public static void registerAuthenticator(IAuthenticator auth) {
		// Delegates to AuthManager; this class keeps no reference to the authenticator.
		AuthManager.registerAuthenticator(auth);
	}

    /**
     * 注册断开连接监听器
     *
     * @param dis 断开连接监听器
     */
	@NonJavaDoc
    public static void registerDisconnect(IDisconnect dis) {
        // Delegates to DisconnectManager; no reference is kept here.
        DisconnectManager.registerDisconnect(dis);
    }

	/**
	 * 注册自定义服务业务处理类
	 *
	 * @param handler 处理类
	 */
	public static void registerDefineHandler(AbstractDefineHandler handler) {
		// Only one handler is held, and a later call replaces it. takeDefineHandler returns null
		// before any registration.
		DefineServerManager.defineHandler = handler;
	}

	/**
	 * 获取自定义服务业务处理类
	 *
	 * @return 自定义服务业务处理类
	 */
	public static AbstractDefineHandler takeDefineHandler() {
		return defineHandler;
	}

}
