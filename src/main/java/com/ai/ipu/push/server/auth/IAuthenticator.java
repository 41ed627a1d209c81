package com.ai.ipu.push.server.auth;

/**
 * 连接授权器，CONNECT时校验
 *
 */
public interface IAuthenticator {

	/**
	 * @return true 允许连接
	 */
	boolean auth(String clientId, String userName, String password);
}
