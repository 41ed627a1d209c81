/*
 * Unchecked exception for push server failures that carries only a message.
 */
package com.ai.ipu.push.server.util;

/**
 * 推送服务运行时异常
 *
 */
public class PushServerException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public PushServerException(String message) {
		super(message);
	}
}
