/*
 * Handles CONNECT by checking the client id and, when an authenticator is registered, the
 * credentials, then answers with a CONNACK that carries the outcome. Only an accepted connection
 * stores its clientId on the channel and in the clientId-to-channel map. The other processors and
 * the release step read both of these later. A refused connection leaves no trace in either.
 */
package com.ai.ipu.push.server.mqtt.processer.impl;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.push.server.auth.AuthManager;
import com.ai.ipu.push.server.auth.IAuthenticator;
import com.ai.ipu.push.server.mqtt.processer.IMqttProcesser;
import com.ai.ipu.push.server.mqtt.tool.MqttServerTool;
import com.ai.ipu.push.server.util.LogUtil;
import com.ai.ipu.push.server.util.NettyAttrUtil;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.mqtt.MqttConnAckVariableHeader;
import io.netty.handler.codec.mqtt.MqttConnectMessage;
import io.netty.handler.codec.mqtt.MqttConnectPayload;
import io.netty.handler.codec.mqtt.MqttConnectReturnCode;
import io.netty.handler.codec.mqtt.MqttFixedHeader;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttMessageFactory;
import io.netty.handler.codec.mqtt.MqttMessageType;
import io.netty.handler.codec.mqtt.MqttQoS;

import java.nio.charset.StandardCharsets;

/**
 * CONNECT：校验clientId与授权，保存clientId，回复CONNACK
 *
 */
public class ConnectProcesser implements IMqttProcesser {

	protected static final ILogger log = IpuLoggerFactory.createLogger(ConnectProcesser.class);

	@Override
	public MqttMessage process(ChannelHandlerContext ctx, MqttMessage msg) throws Exception {
		MqttConnectPayload payload = ((MqttConnectMessage) msg).payload();
		String clientId = payload.clientIdentifier();
		// The password arrives as bytes and is decoded as UTF-8. An absent password stays null and
		// is passed to the authenticator as null.
		String password = payload.passwordInBytes() == null ? null : new String(payload.passwordInBytes(), StandardCharsets.UTF_8);
		IAuthenticator authenticator = AuthManager.getAuthenticator();

		MqttConnectReturnCode returnCode;
		// The checks run in order: a null or empty id is refused before the authenticator is
		// consulted, so auth never sees an empty id.
		if (clientId == null || clientId.isEmpty()) {
			returnCode = MqttConnectReturnCode.CONNECTION_REFUSED_IDENTIFIER_REJECTED;
		} else if (authenticator != null && !authenticator.auth(clientId, payload.userName(), password)) {
			returnCode = MqttConnectReturnCode.CONNECTION_REFUSED_BAD_USER_NAME_OR_PASSWORD;
		} else {
			returnCode = MqttConnectReturnCode.CONNECTION_ACCEPTED;
			NettyAttrUtil.saveClientId(ctx.channel(), clientId);
			// A later CONNECT with the same clientId replaces the earlier channel in this map.
			MqttServerTool.saveClientChannel(clientId, ctx.channel());
			LogUtil.logConnect(log, ctx.channel());
		}
		MqttFixedHeader fixedHeader = new MqttFixedHeader(MqttMessageType.CONNACK, false, MqttQoS.AT_MOST_ONCE, false, 0);
		// A CONNACK is built for every outcome, always with session present set to false.
		return MqttMessageFactory.newMessage(fixedHeader, new MqttConnAckVariableHeader(returnCode, false), null);
	}
}
