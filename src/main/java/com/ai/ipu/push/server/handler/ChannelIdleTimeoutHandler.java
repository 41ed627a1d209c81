/*
 * Closes a connection when Netty's idle state handler reports that nothing was read within the
 * timeout, and passes every other event on.
 */
package com.ai.ipu.push.server.handler;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.push.server.util.LogUtil;
import com.ai.ipu.push.server.util.PushConstant.LogCode;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.timeout.IdleState;
import io.netty.handler.timeout.IdleStateEvent;

/**
 * 读空闲超时后关闭连接
 *
 */
public class ChannelIdleTimeoutHandler extends ChannelInboundHandlerAdapter {

	protected static final ILogger log = IpuLoggerFactory.createLogger(ChannelIdleTimeoutHandler.class);

	@Override
	public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
		// Only reader idle closes the channel. Writer-idle, all-idle and non-idle events go to the
		// next handler unchanged, so later handlers still see them.
		if (evt instanceof IdleStateEvent && ((IdleStateEvent) evt).state() == IdleState.READER_IDLE) {
			LogUtil.info(log, ctx.channel(), LogCode.other, "读空闲超时，关闭连接");
			ctx.close();
		} else {
			super.userEventTriggered(ctx, evt);
		}
	}
}
