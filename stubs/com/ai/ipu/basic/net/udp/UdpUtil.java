/*
 * ipu-basic 的替代实现（该库未在公共仓库发布）：发送一个 UTF-8 编码的 UDP 报文。
 */
package com.ai.ipu.basic.net.udp;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

public class UdpUtil {

	public static void send(String host, int port, String content) throws Exception {
		byte[] data = content.getBytes(StandardCharsets.UTF_8);
		try (DatagramSocket socket = new DatagramSocket()) {
			socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(host), port));
		}
	}
}
