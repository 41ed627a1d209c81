/*
 * Loads push-config.xml once from the classpath in Properties XML form, then serves its values as
 * strings or booleans.
 */
package com.ai.ipu.push.server.config;

import com.ai.ipu.push.server.util.PushConstant;

import java.io.InputStream;
import java.util.Properties;

/**
 * 读取类路径下的push-config.xml（Properties XML格式），只读一次
 *
 */
public class PushConfig {

	private static final String CONFIG_FILE = "push-config.xml";
	private static Properties config = new Properties();

	static {
		try (InputStream in = PushConfig.class.getClassLoader().getResourceAsStream(CONFIG_FILE)) {
			// If the file is absent, the stream is null and loadFromXML throws. The error is
			// printed and every value stays null.
			config.loadFromXML(in);
		} catch (Exception e) {
			System.err.println(CONFIG_FILE + "加载失败：" + e);
		}
	}

	/**
	 * 取配置值，不存在时返回null
	 */
	public static String getValue(String key) {
		return config.getProperty(key);
	}

	public static boolean isCluster() {
		// Boolean.parseBoolean turns a missing key into false, so a flag is off unless it is set
		// to true.
		return Boolean.parseBoolean(getValue(PushConstant.Config.IS_CLUSTER));
	}

	public static boolean getEnableLog() {
		return Boolean.parseBoolean(getValue(PushConstant.Config.ENABLE_LOG));
	}
}
