/*
 * Starts the MQTT push server on the port given as the first argument, or on 1883 when no argument
 * is given, after saving that port for later lookups.
 */
package com.ai.ipu.push.server;

import com.ai.ipu.push.server.mqtt.MqttServer;
import com.ai.ipu.push.server.util.DefineServerManager;

/**
 * 推送服务启动类，参数为端口，默认1883
 *
 */
public class PushServer {

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 1883;
		DefineServerManager.saveServerPort(port);
		new MqttServer(port).start();
	}
}
