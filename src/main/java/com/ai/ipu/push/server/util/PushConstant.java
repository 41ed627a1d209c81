/*
 * Shared constants for the push server: status and message-type strings, configuration key names,
 * attribute and metrics names, classpath keystore paths, and the LogCode enum. LogUtil writes the
 * enum's numeric codes as the first field of its log lines. The nested classes only group related
 * names and hold nothing but static final values.
 */
package com.ai.ipu.push.server.util;

import com.ai.ipu.basic.doc.NonJavaDoc;

/**
 * 推送服务常量
 *
 */
public class PushConstant {

	/**
	 * Read from the system properties at class load, so it matches the platform the server runs
	 * on.
	 */
	public static final String LINE_SEPARATOR = System.getProperties().getProperty("line.separator");
	public static final byte MESSAGE_SEPARATE = 8;
	public static final int INIT_SIZE = 128;

	public static final String PREFIX_PROTOCOL = "tcp://";
	public static final String ENCODE = "UTF-8";
	public static final int HEARTBEAT_TIME = 10000;

	public static final String CODE_404 = "404";
	public static final String CODE_403 = "403";
	public static final String CODE_405 = "405";
	public static final String CODE_200 = "200";
	public static final String CODE_206 = "206";
	public static final String CODE_500 = "500";

	public static final String TYPE_TEXT = "text";
	public static final String TYPE_REGISTER = "register";
	public static final String TYPE_REPLY = "reply";
	public static final String TYPE_FILE = "file";

	public static final String VERSION = "VERSION";
	public static final String REQUEST_URI = "REQUEST_URI";

	/** 服务器返回状态相关的key */
	public static final String X_STATUS_CODE = "X_STATUS_CODE";
	public static final String X_RESULT_INFO = "X_RESULT_INFO";

	/**
	 * 响应状态字段.
	 */
	public static final int CODE_SUCCESS = 1;
	public static final int CODE_FAIL = -1;

	/**
	 * push会话相关常量
	 */
	@NonJavaDoc
	public static class PushSession {
		/**
		 * These match the AttributeKey names in the session class. Because Netty pools keys by
		 * name, these strings reach the same channel attributes through the session's string-keyed
		 * attribute methods.
		 */
		public static final String KEY_ACCOUNT = "account";
		public static final String KEY_HEARTBEAT = "heartbeat";
		public static final String KEY_BIND_TIME = "bindtime";
	}

	/**
	 * 配置文件中相关key的常量
	 */
	public static class Config {
        public static final String NETTY_SERVER_DEFAULT_CONFIG = "com/ai/ipu/push/server/config/netty_server";
		public static final String NETTY_SERVER_CONFIG = "netty_server";
		public static final String SERVER_REGISTER_KEY = "serverRegisterKey";
		public static final String MGMT_SERVER = "mgmtServer";
		public static final String MGMT_SERVER_TYPE = "mqttServerType";
		public static final String IS_CLUSTER = "isCluster";
		/**
		 * LogUtil reads these once at class load; UDP logging is on only when both are set and the
		 * port is positive.
		 */
		public static final String UDP_LOG_HOST = "udpLogHost";
		public static final String UDP_LOG_PORT = "udpLogPort";

		// 是否启动日志
		public static final String ENABLE_LOG = "enableLog";

		/**
		 * TLS 证书名称,如果证书放一个目录中层级目录用/分隔，
		 * 如 keystore/ipuDmpServer.jks	keystore为文件夹
		 */
		public static final String TLS_CERT = "tlsCert";

	}

	/**
	 * mqtt相关常量
	 */
	@NonJavaDoc
	public static class Mqtt {
		/**
		 * qos缓存的后缀
		 */
		public static final String QOS_CACHE_SUFFIX = "_qos1";

		public static final String QOS_CACHE = "SSN_CACHE";
	}

	/**
	 * UDP日志类型
	 *
	 */
	public enum LogCode {

		/**
		 * 建立连接
		 */
		connCode(100),

		/**
		 * 断开连接
		 */
		disconnCode(101),

		/**
		 * 接收消息
		 */
		receiveCode(102),

		/**
		 * 处理消息 成功
		 */
		processSuccess(103),

		/**
		 * 处理消息 失败
		 */
		processFailed(104),

		/**
		 * 其它事件
		 */
		other(105);

		/**
		 * Numeric code written first in LogUtil lines, running from 100 to 105 in declaration
		 * order.
		 */
		private int code;

		LogCode(int code) {
			this.code = code;
		}

		public int getCode() {
			return code;
		}
	}

	/**
	 * 埋点
	 */
	public static class Metrics {
		public static final String BIZ_READ_COUNT = "biz_read_count";
		public static final String BIZ_WRITE_COUNT = "biz_write_count";
		public static final String BIZ_READ_BYTE_COUNT = "biz_read_byte_count";
		public static final String BIZ_WRITE_BYTE_COUNT = "biz_write_byte_count";
		public static final String CHANNEL_COUNT = "channel_count";
		public static final String CHANNEL_ALL_COUNT = "channel_all_count";
		public static final String EXCEPTION_COUNT = "exception_count";

		public static final String READ_COUNT = "read_count";
		public static final String WRITE_COUNT = "write_count";
	}

	public static class ssl {
		public static final String SERVER_CER = "keystore/ipuDmpServer.cer";
		public static final String CLIENT_CER = "keystore/ipuDmpClient.cer";
		/**
		 * TlsUtil loads both .jks paths through the class loader, so they are resolved on the
		 * classpath, not the file system.
		 */
		public static final String SERVER_JKS = "keystore/ipuDmpServer.jks";
        public static final String CLIENT_JKS = "keystore/ipuDmpClient.jks";
		/**
		 * TlsUtil uses the characters of these two constants as keystore passwords, and
		 * SERVER_AUTH also as the key password.
		 */
		public static final String SERVER_AUTH = "SERVER_KEYSTORE_PASSWORD";
		public static final String CLIENT_AUTH = "CLIENT_KEYSTORE_PASSWORD";
	}
}
