/*
 * Formats server events into log lines and, when a UDP log target is configured, sends them to it
 * through UdpUtil. Fields are joined with the "##" separator. The UDP methods join raw strings,
 * key:value map entries, or a fixed set of connection fields read from the channel. The
 * channel-aware log methods prefix each line with code, time, client id, trace id and local
 * address. The UDP target is read once at class load, and send failures are caught and written to
 * this class's own logger.
 */
package com.ai.ipu.push.server.util;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.basic.net.udp.UdpUtil;
import com.ai.ipu.common.date.TimeUtil;
import com.ai.ipu.push.server.config.PushConfig;
import com.ai.ipu.push.server.util.PushConstant.LogCode;

import io.netty.channel.Channel;
import io.netty.util.AttributeKey;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 记录服务器日志工具类
 *
 */
public class LogUtil {
	protected final static ILogger log = IpuLoggerFactory.createLogger(LogUtil.class);
	public static final String separator = "##";
	public static final String LOG_CODE_KEY = "logCode";

	/**
	 * Trace ids are cached on the channel under this key, so every line for one connection carries
	 * the same id.
	 */
	private static final AttributeKey<String> ATTR_TRACE_ID = AttributeKey.valueOf("TRACE_ID");
	private static String udpHost = null;
	private static int udpPort = 0;
	private static boolean isLog = false;

	static {
		try {
			udpHost = PushConfig.getValue(PushConstant.Config.UDP_LOG_HOST);
			// If the host is present but the port is missing or not a number, the exception leaves
			// udpPort at 0, and the flag below turns UDP logging off.
			udpPort = Integer.parseInt(PushConfig.getValue(PushConstant.Config.UDP_LOG_PORT));
		} catch (Exception e) {
			System.err.println("UDP端口未加载");
		}
		// Every UDP method checks this flag first and returns without building anything when it is
		// false.
		isLog = (udpHost != null && udpPort > 0);
	}

	/**
	 * 发送udp报文
	 */
	public static void sendByUdp(LogCode logCode, String... contents) {
		if (!isLog) {return;}

		StringBuilder udpLog = new StringBuilder();

		// 设置标识
		if (logCode != null) {
			udpLog.append(logCode.getCode()).append(separator);
		}

		for (String content : contents) {
			udpLog.append(content).append(separator);
		}
		// Drops the separator left by the last append: with code 100 and contents "a","b" the text
		// goes from "100##a##b##" to "100##a##b".
		udpLog.setLength(udpLog.length() - separator.length());

		try {
			// 发送日志
			UdpUtil.send(udpHost, udpPort, udpLog.toString());
		} catch (Exception e) {
			error(e);
		}
	}

	/**
	 * 发送udp报文
	 */
	public static void sendByUdp(String... contents) {
		sendByUdp(null, contents);
	}

	/**
	 * 发送udp报文
	 */
	public static void sendByUdp(LogCode logCode, LinkedHashMap<String, Object> contentMap) {
		if (!isLog) {return;}

		StringBuilder udpLog = new StringBuilder();

		// 设置标识
		if (logCode != null) {
			udpLog.append(LOG_CODE_KEY).append(logCode.getCode()).append(separator);
		}

		for (Map.Entry<String, Object> entry : contentMap.entrySet()) {
			// Each entry becomes key:value, and the LinkedHashMap's insertion order sets the field
			// order in the sent text.
			udpLog.append(entry.getKey()).append(":").append(entry.getValue()).append(separator);
		}
		// Removes the separator after the last entry.
		udpLog.setLength(udpLog.length() - separator.length());

		try {
			// 发送日志
			UdpUtil.send(udpHost, udpPort, udpLog.toString());
		} catch (Exception e) {
			error(e);
		}
	}

	/**
	 * 发送udp报文
	 */
	public static void sendByUdp(LinkedHashMap<String, Object> contentMap) {
		sendByUdp(null, contentMap);
	}

	/**
	 * 记录建立连接事件
	 * 
	 * @param log
	 * @param channel
	 */
	public static void logConnect(ILogger log, Channel channel) {
		if (!isLog) {return;}

		try {
			StringBuilder udpLog = new StringBuilder();
			// 设置标识
			udpLog.append(LOG_CODE_KEY).append(":").append(LogCode.connCode.getCode()).append(separator);

			udpLog.append("event:").append("建立连接").append(separator);
			// The client id comes from the channel attributes via NettyAttrUtil; below, the local
			// side is the server and the remote side the client.
			udpLog.append("clientId:").append(NettyAttrUtil.takeClientId(channel)).append(separator);
			udpLog.append("time:").append(TimeUtil.getSysTime()).append(separator);

			// local = server
			udpLog.append("localHost:").append(IpUtil.getLocalHost(channel)).append(separator);
			udpLog.append("localPort:").append(IpUtil.getLocalPort(channel)).append(separator);

			// remote = client
			udpLog.append("remoteHost:").append(IpUtil.getRemoteHost(channel)).append(separator);
			// The last field gets no separator, so no trimming is needed.
			udpLog.append("remotePort:").append(IpUtil.getRemotePort(channel));

			// 发送日志
			UdpUtil.send(udpHost, udpPort, udpLog.toString());

			// The same text also goes to the given logger, but only when enableLog is on, because
			// debug(log, content) checks it.
			debug(log, udpLog.toString());
		} catch (Exception e) {
			error(e);
		}
	}

	/**
	 * 记录断开连接事件
	 * 
	 * @param log
	 * @param channel
	 */
	public static void logDisconnect(ILogger log, Channel channel) {
		// Same layout as logConnect but with the disconnect code, so both events share one field
		// order.
		if (!isLog) {return;}

		try {
			StringBuilder udpLog = new StringBuilder();

			// 设置标识
			udpLog.append(LOG_CODE_KEY).append(":").append(LogCode.disconnCode.getCode()).append(separator);

			udpLog.append("event:").append("断开连接").append(separator);
			udpLog.append("clientId:").append(NettyAttrUtil.takeClientId(channel)).append(separator);
			udpLog.append("time:").append(TimeUtil.getSysTime()).append(separator);

			// local = server端
			udpLog.append("localHost:").append(IpUtil.getLocalHost(channel)).append(separator);
			udpLog.append("localPort:").append(IpUtil.getLocalPort(channel)).append(separator);

			// remote = client端
			udpLog.append("remoteHost:").append(IpUtil.getRemoteHost(channel)).append(separator);
			udpLog.append("remotePort:").append(IpUtil.getRemotePort(channel));

			// 发送日志
			UdpUtil.send(udpHost, udpPort, udpLog.toString());
			debug(log, udpLog.toString());
		} catch (Exception e) {
			error(e);
		}
	}

	private static void error(Throwable tr) {
		log.error("logUtil 异常：" + tr.getMessage());
	}

	public static String getTraceId(Channel channel) {
		String traceId = NettyAttrUtil.getAttribute(channel, ATTR_TRACE_ID);
		if (traceId == null) {
			// The first request for a channel derives the id from the hash of the channel's
			// toString and stores it, so later calls reuse it even if toString output changes.
			traceId = String.valueOf(channel.toString().hashCode());
			NettyAttrUtil.setAttribute(channel, ATTR_TRACE_ID, traceId);
		}
		return traceId;
	}

	private static String jointCommon(Channel channel, LogCode logCode) {
		int code = logCode.getCode();
		String time = "";
		try {
			// A failure reading the time is logged and leaves the time field empty, so the line is
			// still written.
			time = TimeUtil.getSysTime();
		} catch (Exception e) {
			error(e);
		}

		String clientId = NettyAttrUtil.takeClientId(channel);
		String traceId = getTraceId(channel);
		String host = IpUtil.getLocalHost(channel);
		int port = IpUtil.getLocalPort(channel);

		StringBuilder buff = new StringBuilder();
		// Builds code##time##clientId##traceId##host##port## with a trailing separator so the
		// caller's content follows directly, e.g. "102##<time>##c1##<trace>##<host>##9000##"
		// followed by the message.
		buff.append(code).append(separator);
		buff.append(time).append(separator);
		buff.append(clientId).append(separator);
		buff.append(traceId).append(separator);
		buff.append(host).append(separator);
		buff.append(port).append(separator);

		return buff.toString();
	}

	public static void debug(ILogger log, Channel channel, LogCode logCode, String content) {
		// The prefix is built before the logger decides whether debug output is enabled.
		log.debug(jointCommon(channel, logCode) + content);
	}

	public static void info(ILogger log, Channel channel, LogCode logCode, String content) {
		log.info(jointCommon(channel, logCode) + content);
	}

	public static void warn(ILogger log, Channel channel, LogCode logCode, String content) {
		log.warn(jointCommon(channel, logCode) + content);
	}

	public static void error(ILogger log, Channel channel, LogCode logCode, String content) {
		log.error(jointCommon(channel, logCode) + content);
	}


	/**
	 * 以Debug级别记录日志
	 * 
	 * @param log
	 * @param content
	 */
	public static void debug(ILogger log,String content) {
		// Debug and info output here depends on the enableLog setting, while warn and error below
		// always log.
		if (PushConfig.getEnableLog()){
			log.debug(content);
		}
	}

	/**
	 * 以Info级别记录日志
	 * 
	 * @param log
	 * @param content
	 */
	public static void info(ILogger log,String content) {
		if (PushConfig.getEnableLog()){
			log.info(content);
		}
	}

	/**
	 * 以warn级别记录日志
	 * 
	 * @param log
	 * @param content
	 */
	public static void warn(ILogger log, String content) {
		log.warn(content);
	}

	/**
	 * 以error级别记录日志
	 * 
	 * @param log
	 * @param content
	 */
	public static void error(ILogger log, String content) {
		log.error(content);
	}

	/**
	 * 以Debug级别记录日志
	 * 
	 * @param logCode
	 * @param content
	 */
	@Deprecated
	public static void debug(ILogger log, PushConstant.LogCode logCode, String content) {
		// Older form: the prefix is only the code and separator, without the channel fields that
		// jointCommon adds.
		log.debug(logCode.getCode() + separator + content);
	}

	/**
	 * 以Info级别记录日志
	 * 
	 * @param logCode
	 * @param content
	 */
	@Deprecated
	public static void info(ILogger log, PushConstant.LogCode logCode, String content) {
		log.info(logCode.getCode() + separator + content);
	}

	/**
	 * 以warn级别记录日志
	 * 
	 * @param logCode
	 * @param content
	 */
	@Deprecated
	public static void warn(ILogger log, PushConstant.LogCode logCode, String content) {
		log.warn(logCode.getCode() + separator + content);
	}

	/**
	 * 以error级别记录日志
	 * 
	 * @param logCode
	 * @param content
	 */
	@Deprecated
	public static void error(ILogger log, PushConstant.LogCode logCode, String content) {
		log.error(logCode.getCode() + separator + content);
	}
}
