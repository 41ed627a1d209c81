/*
 * ipu-basic 的替代实现（该库未在公共仓库发布）：仅含本项目调用的成员。
 */
package com.ai.ipu.basic.log;

/**
 * 日志接口，由 IpuLoggerFactory 创建
 */
public interface ILogger {

	void debug(String msg);

	void info(String msg);

	void warn(String msg);

	void error(String msg);

	void error(String msg, Throwable t);
}
