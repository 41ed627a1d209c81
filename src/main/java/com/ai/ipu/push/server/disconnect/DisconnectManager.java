/*
 * Supplies the listener that runs after a client's resources are released. A registered listener
 * is used when present; otherwise a default logs the release locally and sends it over UDP with
 * the client id.
 */
package com.ai.ipu.push.server.disconnect;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.push.server.util.LogUtil;
import com.ai.ipu.push.server.util.NettyAttrUtil;
import com.ai.ipu.push.server.util.PushConstant.LogCode;

/**
 * 断开连接监听器管理，未注册时使用默认监听器记录日志
 *
 */
public class DisconnectManager {

	protected static final ILogger log = IpuLoggerFactory.createLogger(DisconnectManager.class);

	private static final IDisconnect defaultDisconnect = channel -> {
		LogUtil.info(log, channel, LogCode.disconnCode, "释放客户端资源");
		LogUtil.sendByUdp(LogCode.disconnCode, NettyAttrUtil.takeClientId(channel), "释放客户端资源");
	};
	private static IDisconnect disconnect;

	public static void registerDisconnect(IDisconnect dis) {
		DisconnectManager.disconnect = dis;
	}

	public static IDisconnect getDisconnect() {
		// Registering null brings back the default listener.
		return disconnect == null ? defaultDisconnect : disconnect;
	}
}
