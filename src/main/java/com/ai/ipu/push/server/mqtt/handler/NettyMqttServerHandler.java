/*
 * Dispatches each decoded MQTT message to a processor chosen by its message type and sends back
 * whatever reply that processor returns. An optional custom processor for the same type can stop
 * handling before the default processor runs or before the reply goes out, and it is notified at
 * the end. Client resources are freed when a connection drops. Publish messages are released on
 * every exit from channelRead, and any exception closes the connection, first trying a PINGRESP
 * when its cause is a read timeout.
 */
package com.ai.ipu.push.server.mqtt.handler;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.push.server.config.PushConfig;
import com.ai.ipu.push.server.disconnect.DisconnectManager;
import com.ai.ipu.push.server.disconnect.IDisconnect;
import com.ai.ipu.push.server.mqtt.processer.IMqttDefineProcesser;
import com.ai.ipu.push.server.mqtt.processer.IMqttProcesser;
import com.ai.ipu.push.server.mqtt.processer.MqttProcesserManager;
import com.ai.ipu.push.server.mqtt.tool.MqttServerTool;
import com.ai.ipu.push.server.util.LogUtil;
import com.ai.ipu.push.server.util.NettyAttrUtil;
import com.ai.ipu.push.server.util.PushConstant;

import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.codec.mqtt.MqttFixedHeader;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttMessageFactory;
import io.netty.handler.codec.mqtt.MqttMessageType;
import io.netty.handler.codec.mqtt.MqttPublishMessage;
import io.netty.handler.codec.mqtt.MqttQoS;
import io.netty.handler.timeout.ReadTimeoutException;

@ChannelHandler.Sharable
public class NettyMqttServerHandler extends ChannelInboundHandlerAdapter {

    final static ILogger log = IpuLoggerFactory.createLogger(NettyMqttServerHandler.class.getName());

    @Override
    public void channelRegistered(ChannelHandlerContext ctx) throws Exception {
        super.channelRegistered(ctx);
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        super.channelActive(ctx);
        LogUtil.debug(log, "连接：[ClientId]:" + NettyAttrUtil.takeClientId(ctx.channel()) + " ,channel:" + ctx.channel());
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        LogUtil.debug(log,ctx.channel(), PushConstant.LogCode.disconnCode, "连接断开");
        LogUtil.debug(log,"channel status;"
        		+"active:"+ctx.channel().isActive()
        		+";registered:"+ctx.channel().isRegistered()
        		+";open:"+ctx.channel().isOpen()
        		+";writable:"+ctx.channel().isWritable());
        super.channelInactive(ctx);
        // 记录状态
        LogUtil.logDisconnect(log,ctx.channel());
        // 已设置释放标识时释放客户端资源，否则只设置释放标识
        if (MqttServerTool.isReleaseFlag(ctx.channel().id())) {
            // 释放资源
            MqttServerTool.releaseClient(ctx.channel());
            // The disconnect log is sent only on this branch, and only after releaseClient has
            // run.
            IDisconnect disconnect = DisconnectManager.getDisconnect();
            disconnect.sendLog(ctx.channel());
        } else {
            // This branch only sets the flag, so the client's resources stay in place until a
            // later isReleaseFlag check finds it true.
            MqttServerTool.setReleaseFlag(ctx.channel().id(), true);
        }
    }

    public void channelRead(ChannelHandlerContext ctx, Object message) throws Exception {
        // Relies on the MqttDecoder ahead of this handler to deliver MqttMessage objects.
        MqttMessage msg = (MqttMessage) message;
        // 消息或消息头为空时不做任何处理
        if (msg == null || msg.fixedHeader() == null) {
            log.debug("receive " + (msg == null ? "msg is null" : "msg.fixedHeader is null"));
            return;
        }
        // 提前返回或处理异常时也要释放publish消息
        try {
            // When doStart returns false, the default processor, the reply and doEnd are all
            // skipped, but the finally block still releases a publish message.
            IMqttDefineProcesser defineProcesser = MqttProcesserManager.getDefineProcesser(msg.fixedHeader().messageType());
            // 处理前
            if (defineProcesser != null) {
                boolean isContinue = defineProcesser.doStart(ctx, msg);
                if (!isContinue) {
                    log.debug("return by" + msg.fixedHeader().messageType() + "::doStart");
                    return;
                }
            }

            // Message types with no registered processor are dropped without any reply.
            IMqttProcesser processer = MqttProcesserManager.getProcesser(msg.fixedHeader().messageType());
            if (processer == null) {
                log.debug("return by " + msg.fixedHeader().messageType() + "::unknown messageType");
                return;
            }
            // 默认处理
            MqttMessage ackMessage = processer.process(ctx, msg);
            if(PushConfig.getEnableLog()){
                log.debug("[channelRead][ClientId]:" + NettyAttrUtil.takeClientId(ctx.channel()) + ",channel:" + ctx.channel());
            }
            // 处理后
            if (defineProcesser != null) {
                log.debug("enter doProcesser");
                // Returning false here suppresses the reply and also skips doEnd.
                boolean isContinue = defineProcesser.doProcesser(ctx, msg, ackMessage);
                if (!isContinue) {
                    log.debug("return by " + msg.fixedHeader().messageType() + "::defineProcesser return");
                    return;
                }
            }

			//判断是否应该主动发给消息给客户端
            if (ackMessage != null && ctx.channel().isOpen()) {

				// A DISCONNECT reply closes the channel once it has been written; any other reply
				// leaves it open and closes it only if the write fails. In both cases a channel
				// that is not writable, for example because its outbound buffer is past the
				// high-water mark, is closed at once without sending.
				if (ackMessage.fixedHeader().messageType() ==MqttMessageType.DISCONNECT)
				{
				//发送完服务端的disconnect后直接关闭连接，不再等待客户端的ack消息
					if (ctx.channel().isWritable()) {
						log.debug("disconnect by :"+ackMessage);
						ctx.writeAndFlush(ackMessage).addListener(ChannelFutureListener.CLOSE);
					}
					else{
						log.debug("channel isn't writable.closed. [ClientId]:" + NettyAttrUtil.takeClientId(ctx.channel()));
						ctx.close();
					}
				}
				else {
					if (ctx.channel().isWritable()) {
						log.debug("send ackMessage by :"+ackMessage);
						ctx.writeAndFlush(ackMessage).addListener(ChannelFutureListener.CLOSE_ON_FAILURE);
					}
					else {
						log.debug("channel isn't writable.closed [ClientId]:" + NettyAttrUtil.takeClientId(ctx.channel()));
						ctx.close();
					}
				}
            }


            // 处理结束后
            if (defineProcesser != null) {
                log.debug("enter doEnd by " + msg.fixedHeader().messageType());
                // This is reached only when no earlier step returned, and the reply write may
                // still be in flight because writeAndFlush does not wait for it.
                defineProcesser.doEnd(ctx, msg, ackMessage);
            }
        } finally {
	        //消息使用完对需要进行release,防止内存泄露
			if (msg instanceof MqttPublishMessage){
				// Runs on every exit path, including early returns and exceptions, so the publish
				// payload buffer is always handed back.
				release((MqttPublishMessage) msg);
			}
        }
	}

	private void release(MqttPublishMessage msg){
		boolean released = false;
		// release returns true only when the reference count reaches zero, so a message with count
		// 2 takes two passes, the first returning false.
		while (!released){
			released = msg.release();
		}
	}

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        /* Read Timeout try to write pingresp to client to know client live status */
        try {
            // The ping response is tried only when the thrown exception's cause, not the exception
            // itself, is a ReadTimeoutException.
            if (cause.getCause() instanceof ReadTimeoutException) {
                log.error(".....MQTT.......readTimeOut.............Trying reconnect to client.........");
                MqttFixedHeader mqttFixedHeader = new MqttFixedHeader(MqttMessageType.PINGRESP, false, MqttQoS.AT_MOST_ONCE,
                        false, 0);
                MqttMessage pingResp = MqttMessageFactory.newMessage(mqttFixedHeader, null, null);
                // A failed ping write closes the channel through the listener, and the close call
                // below runs in any case.
                ctx.write(pingResp).addListener(ChannelFutureListener.CLOSE_ON_FAILURE);
            }
        } catch (Exception t) {
            // A failure while building or writing the ping is logged, and the channel is still
            // closed afterwards.
            log.error("Trying reconnect to client", t);
        }
        log.error("[exceptionCaught]:" + cause.getMessage());
        ctx.close();
    }

}
