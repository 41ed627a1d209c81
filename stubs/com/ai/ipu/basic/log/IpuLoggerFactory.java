/*
 * ipu-basic 的替代实现（该库未在公共仓库发布）：日志交给 slf4j 输出。
 */
package com.ai.ipu.basic.log;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IpuLoggerFactory {

	public static ILogger createLogger(Class<?> clazz) {
		return createLogger(clazz.getName());
	}

	public static ILogger createLogger(String name) {
		final Logger logger = LoggerFactory.getLogger(name);
		return new ILogger() {
			public void debug(String msg) {
				logger.debug(msg);
			}

			public void info(String msg) {
				logger.info(msg);
			}

			public void warn(String msg) {
				logger.warn(msg);
			}

			public void error(String msg) {
				logger.error(msg);
			}

			public void error(String msg, Throwable t) {
				logger.error(msg, t);
			}
		};
	}
}
