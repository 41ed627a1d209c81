package com.ai.ipu.push.server.handler;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelInboundHandlerAdapter;

/**
 * 自定义业务处理类，同一实例加入每个连接的pipeline
 *
 */
@ChannelHandler.Sharable
public abstract class AbstractDefineHandler extends ChannelInboundHandlerAdapter {
}
