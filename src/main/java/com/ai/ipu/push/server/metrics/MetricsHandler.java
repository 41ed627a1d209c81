/*
 * Counts, for each connection and for each clientId, every inbound and outbound message, the
 * PUBLISH messages among them with their payload bytes, and exceptions, then logs one summary line
 * when the connection closes. Channel counters live in the handler instance. Client counters live
 * in a shared map that is filled once the channel carries a clientId. Two static counters track
 * open and total connections. Every callback counts first and then passes the message or event on
 * unchanged.
 */
package com.ai.ipu.push.server.metrics;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.push.server.metrics.vo.ChannelMessageMetrics;
import com.ai.ipu.push.server.metrics.vo.ClientMessageMetrics;
import com.ai.ipu.push.server.util.NettyAttrUtil;
import com.ai.ipu.push.server.util.PushConstant.Metrics;

import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;
import io.netty.handler.codec.mqtt.MqttPublishMessage;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 埋点：按channel和clientId统计读写消息、业务消息（PUBLISH）与字节、异常，连接关闭时输出
 *
 */
public class MetricsHandler extends ChannelDuplexHandler {

	protected static final ILogger log = IpuLoggerFactory.createLogger(MetricsHandler.class);

	// 当前连接数
	private static AtomicLong channelCount = new AtomicLong();
	// 累计连接数
	private static AtomicLong channelAllCount = new AtomicLong();
	/**
	 * Keyed by clientId and never removed here, so a client that reconnects keeps adding to the
	 * same totals across channels.
	 */
	private static Map<String, ClientMessageMetrics> clientMetrics = new ConcurrentHashMap<>();

	/**
	 * Held per handler instance, so each channel needs its own MetricsHandler; one shared instance
	 * would mix the counts of different channels.
	 */
	private ChannelMessageMetrics channelMetrics = new ChannelMessageMetrics();

	@Override
	public void channelActive(ChannelHandlerContext ctx) throws Exception {
		channelCount.incrementAndGet();
		channelAllCount.incrementAndGet();
		super.channelActive(ctx);
	}

	@Override
	public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
		// Looked up on every read, so the first message read after CONNECT saved the clientId is
		// the first one counted for the client.
		ClientMessageMetrics client = takeClientMetrics(ctx);
		channelMetrics.incrementRead();
		if (client != null) {
			client.incrementRead();
		}
		if (msg instanceof MqttPublishMessage) {
			// The payload size is taken before super.channelRead passes the message on, while the
			// buffer is still unread. For example, a PUBLISH of "abcde" adds 1 to biz reads and 5
			// to biz read bytes.
			int bytes = ((MqttPublishMessage) msg).payload().readableBytes();
			channelMetrics.incrementBizRead();
			channelMetrics.incrementBizReadByte(bytes);
			if (client != null) {
				client.incrementBizRead();
				client.incrementBizReadByte(bytes);
			}
		}
		super.channelRead(ctx, msg);
	}

	@Override
	public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
		// Every outbound message is counted, including CONNACK, PINGRESP and DISCONNECT, not just
		// PUBLISH.
		ClientMessageMetrics client = takeClientMetrics(ctx);
		channelMetrics.incrementWrite();
		if (client != null) {
			client.incrementWrite();
		}
		if (msg instanceof MqttPublishMessage) {
			int bytes = ((MqttPublishMessage) msg).payload().readableBytes();
			channelMetrics.incrementBizWrite();
			channelMetrics.incrementBizWriteByte(bytes);
			if (client != null) {
				client.incrementBizWrite();
				client.incrementBizWriteByte(bytes);
			}
		}
		super.write(ctx, msg, promise);
	}

	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
		channelMetrics.incrementException();
		ClientMessageMetrics client = takeClientMetrics(ctx);
		if (client != null) {
			client.incrementException();
		}
		super.exceptionCaught(ctx, cause);
	}

	@Override
	public void channelInactive(ChannelHandlerContext ctx) throws Exception {
		// The open count is decremented before the line is built, so the reported figure already
		// excludes this channel.
		channelCount.decrementAndGet();
		String clientId = NettyAttrUtil.takeClientId(ctx.channel());
		StringBuilder line = new StringBuilder("[metrics] channel:").append(ctx.channel().id().asShortText()).append(" ");
		line.append(format(channelMetrics.getReadCount(), channelMetrics.getWriteCount(), channelMetrics.getBizReadCount(),
				channelMetrics.getBizWriteCount(), channelMetrics.getBizReadByteCount(), channelMetrics.getBizWriteByteCount(),
				channelMetrics.getExceptionCount()));
		// The client part is appended only when the channel had saved a clientId and the map has
		// an entry for it.
		ClientMessageMetrics client = clientId == null ? null : clientMetrics.get(clientId);
		if (client != null) {
			line.append(" clientId:").append(clientId).append(" ");
			line.append(format(client.getReadCount(), client.getWriteCount(), client.getBizReadCount(), client.getBizWriteCount(),
					client.getBizReadByteCount(), client.getBizWriteByteCount(), client.getExceptionCount()));
		}
		line.append(" ").append(Metrics.CHANNEL_COUNT).append(":").append(channelCount.get());
		line.append(",").append(Metrics.CHANNEL_ALL_COUNT).append(":").append(channelAllCount.get());
		log.info(line.toString());
		super.channelInactive(ctx);
	}

	/**
	 * CONNECT之后才有clientId，之前只统计channel
	 */
	private ClientMessageMetrics takeClientMetrics(ChannelHandlerContext ctx) {
		String clientId = NettyAttrUtil.takeClientId(ctx.channel());
		// computeIfAbsent creates the client's counters on first use and returns the same object
		// to every later caller.
		return clientId == null ? null : clientMetrics.computeIfAbsent(clientId, id -> new ClientMessageMetrics());
	}

	/**
	 * Produces comma-separated name:value pairs in fixed order, for example
	 * "read_count:3,write_count:2,…,exception_count:0".
	 */
	private static String format(long read, long write, long bizRead, long bizWrite, long bizReadByte, long bizWriteByte, long exception) {
		return Metrics.READ_COUNT + ":" + read + "," + Metrics.WRITE_COUNT + ":" + write + ","
				+ Metrics.BIZ_READ_COUNT + ":" + bizRead + "," + Metrics.BIZ_WRITE_COUNT + ":" + bizWrite + ","
				+ Metrics.BIZ_READ_BYTE_COUNT + ":" + bizReadByte + "," + Metrics.BIZ_WRITE_BYTE_COUNT + ":" + bizWriteByte + ","
				+ Metrics.EXCEPTION_COUNT + ":" + exception;
	}
}
