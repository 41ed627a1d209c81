/*
 * Holds one process-wide authenticator; while none is registered it stays null, and CONNECT then
 * skips the user name and password check.
 */
package com.ai.ipu.push.server.auth;

/**
 * 授权器管理，未注册时不校验用户名密码
 *
 */
public class AuthManager {

	private static IAuthenticator authenticator;

	public static void registerAuthenticator(IAuthenticator auth) {
		AuthManager.authenticator = auth;
	}

	public static IAuthenticator getAuthenticator() {
		return authenticator;
	}
}
