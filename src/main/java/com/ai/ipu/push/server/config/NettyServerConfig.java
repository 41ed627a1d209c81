/*
 * Reads Netty socket options and the read idle timeout from properties files on the classpath. The
 * default file is loaded first, then an optional override file whose keys replace the defaults one
 * by one.
 */
package com.ai.ipu.push.server.config;

import com.ai.ipu.push.server.util.PushConstant;

import java.io.InputStream;
import java.util.Properties;

/**
 * netty服务参数：先读默认配置，类路径根下的netty_server.properties存在时逐项覆盖
 *
 */
public class NettyServerConfig {

	private static Properties config = new Properties();

	static {
		// Order matters: keys from the second file overwrite those already set by the first.
		load(PushConstant.Config.NETTY_SERVER_DEFAULT_CONFIG + ".properties");
		load(PushConstant.Config.NETTY_SERVER_CONFIG + ".properties");
	}

	/**
	 * A missing resource is skipped. A read error is only printed, and whatever was already loaded
	 * is kept.
	 */
	private static void load(String name) {
		try (InputStream in = NettyServerConfig.class.getClassLoader().getResourceAsStream(name)) {
			if (in != null) {
				config.load(in);
			}
		} catch (Exception e) {
			System.err.println(name + "加载失败：" + e);
		}
	}

	public static int getSoBacklog() {
		// Each getter throws if its key is absent from both files, because getProperty then
		// returns null and trim fails.
		return Integer.parseInt(config.getProperty("soBacklog").trim());
	}

	public static boolean getSoReuseaddr() {
		return Boolean.parseBoolean(config.getProperty("soReuseaddr").trim());
	}

	public static boolean getTcpNodelay() {
		return Boolean.parseBoolean(config.getProperty("tcpNodelay").trim());
	}

	public static boolean getSoKeepalive() {
		return Boolean.parseBoolean(config.getProperty("soKeepalive").trim());
	}

	/**
	 * 读空闲超时，单位秒
	 */
	public static int getChannelIdleTimeout() {
		return Integer.parseInt(config.getProperty("channelIdleTimeout").trim());
	}
}
