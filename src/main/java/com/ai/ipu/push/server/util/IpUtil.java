/*
 * Resolves this machine's address and the local and remote host and port of a Netty channel.
 */
package com.ai.ipu.push.server.util;

import io.netty.channel.Channel;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;

/**
 * ip工具类
 *
 */
public class IpUtil {

	/**
	 * 本机地址，取不到时为回环地址
	 */
	public static String getHostAddress() {
		try {
			return InetAddress.getLocalHost().getHostAddress();
		} catch (Exception e) {
			return InetAddress.getLoopbackAddress().getHostAddress();
		}
	}

	public static String getLocalHost(Channel channel) {
		return host(channel.localAddress());
	}

	public static int getLocalPort(Channel channel) {
		return port(channel.localAddress());
	}

	public static String getRemoteHost(Channel channel) {
		return host(channel.remoteAddress());
	}

	public static int getRemotePort(Channel channel) {
		return port(channel.remoteAddress());
	}

	private static String host(SocketAddress address) {
		// Any address that is not an InetSocketAddress, including null, gives a null host.
		return address instanceof InetSocketAddress ? ((InetSocketAddress) address).getAddress().getHostAddress() : null;
	}

	private static int port(SocketAddress address) {
		// Any address that is not an InetSocketAddress, including null, gives port 0.
		return address instanceof InetSocketAddress ? ((InetSocketAddress) address).getPort() : 0;
	}
}
