/*
 * Runs an MQTT listener on one port with Netty. The TLS mode is read once at class load, and start
 * builds an optional SSLContext from it, hands every accepted connection to MqttServerInitializer
 * and binds. In cluster mode it first registers this host's address. start blocks until the server
 * socket closes, while shutdown and a JVM shutdown hook release both event loop groups.
 */
package com.ai.ipu.push.server.mqtt;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.push.server.INettyServer;
import com.ai.ipu.push.server.config.NettyServerConfig;
import com.ai.ipu.push.server.config.PushConfig;
import com.ai.ipu.push.server.registe.RegisterServerManager;
import com.ai.ipu.push.server.util.DefineServerManager;
import com.ai.ipu.push.server.util.IpUtil;
import com.ai.ipu.push.server.util.PushConstant;
import com.ai.ipu.push.server.util.TlsUtil;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;

import javax.net.ssl.SSLContext;

public class MqttServer implements INettyServer {

	protected static final ILogger log = IpuLoggerFactory.createLogger(MqttServer.class);
	private EventLoopGroup bossGroup;
	private EventLoopGroup workerGroup;
	private int mqttPort;
	/**
	 * TLS mode shared by every instance: 1 authenticates only the server, 2 also requires a client
	 * certificate, and 0 or any other value disables TLS.
	 */
	private static int sslCert = 0;
	
	static {
		// 获取tls证书类型，双向还是单向认证
		try {
			sslCert = Integer.parseInt(PushConfig.getValue(PushConstant.Config.TLS_CERT));
		} catch (Exception e) {
			// A missing or non-numeric setting leaves sslCert at 0, so the server starts without
			// TLS instead of failing to load the class.
			log.error("获取push-config.xml tlsCert失败，默认不进行tls认证");
		}
	}

	public MqttServer(int mqttPort) {
		this.mqttPort = mqttPort;
	}

	@Override
	public void start() throws Exception {
		// SSL安全认证
		final SSLContext sslCtx;
		// 单向
		if(sslCert == 1){
			sslCtx = SSLContext.getInstance("TLS");
			// Only key managers are supplied, so only the server proves its identity; the null
			// trust managers and random source make JSSE use its defaults.
			sslCtx.init(TlsUtil.getKeyManager().getKeyManagers(), null, null);
		// 双向
		} else if (sslCert == 2) {
			sslCtx = SSLContext.getInstance("TLS");
			sslCtx.init(TlsUtil.getKeyManager().getKeyManagers(), TlsUtil.getTrustManager().getTrustManagers(), null);
		}else{
			sslCtx = null;
		}
		
		bossGroup = new NioEventLoopGroup();
		workerGroup = new NioEventLoopGroup();
		ServerBootstrap b = new ServerBootstrap();
		b.group(bossGroup, workerGroup).channel(NioServerSocketChannel.class)
				.childHandler(new MqttServerInitializer(sslCtx, sslCert)).option(ChannelOption.SO_BACKLOG, NettyServerConfig.getSoBacklog())
				.option(ChannelOption.SO_REUSEADDR, NettyServerConfig.getSoReuseaddr())
				.childOption(ChannelOption.TCP_NODELAY, NettyServerConfig.getTcpNodelay())
				.childOption(ChannelOption.SO_KEEPALIVE, NettyServerConfig.getSoKeepalive());
		
		//程序退出时 调用销毁方法
	    Runtime.getRuntime().addShutdownHook(new Thread() {  
	        @Override  
	        public void run() {  
	        	destory();
	        }
	    }); 
	    
	    if (PushConfig.isCluster()) {
			RegisterServerManager.register(this, IpUtil.getHostAddress());
		}

		// Start the server. A failed bind, such as a port in use, shuts both groups down and throws
		// here.
		ChannelFuture f = b.bind(mqttPort).addListener(bound -> {
			if (!bound.isSuccess()) {
				shutdown();
			}
		}).sync();

		// Wait until the server socket is closed.
		f.channel().closeFuture().sync();
	}

	@Override
	public void shutdown() {
		if (bossGroup != null) {
			bossGroup.shutdownGracefully();
		}
		if (workerGroup != null) {
			workerGroup.shutdownGracefully();
		}
	}
	
	protected void destory() {
		try {
			shutdown();
		} catch (Exception e) {
			log.error("mqttServer destory异常：" + e.getMessage());
		}
	}
	
	public static int getHttpPort() {
		return DefineServerManager.takeHttpPort();
	}
	
	/**
	 * Both static port getters ask DefineServerManager, not the mqttPort field of any instance.
	 */
	public static int getMqttPort() {
		return DefineServerManager.takeServerPort();
	}
	
}
