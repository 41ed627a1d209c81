/*
 * ipu-common 的替代实现（该库未在公共仓库发布）：当前时间，格式 yyyy-MM-dd HH:mm:ss。
 */
package com.ai.ipu.common.date;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

public class TimeUtil {

	private static final DateTimeFormatter FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

	public static String getSysTime() {
		return LocalDateTime.now().format(FORMAT);
	}
}
