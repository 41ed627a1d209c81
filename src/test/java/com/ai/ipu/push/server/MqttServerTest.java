/*
 * Drives the MQTT push server end to end: each test gets a fresh TestServer on a free loopback
 * port, talks to it through Paho clients or hand-built MQTT bytes on a raw socket, and reads
 * server-side state back through MqttServerTool. Deliveries are collected by a client callback
 * into a queue that the test polls with timeouts, and asynchronous effects on the server are
 * checked with waitFor's bounded polling. The authenticator, disconnect listener, define handler
 * and PUBLISH processer live in static managers, so stop resets all four after every test before
 * closing the server.
 */
package com.ai.ipu.push.server;

import static org.junit.jupiter.api.Assertions.*;

import com.ai.ipu.push.server.handler.AbstractDefineHandler;
import com.ai.ipu.push.server.mqtt.MqttServer;
import com.ai.ipu.push.server.mqtt.entity.stable.TopicClientEntity;
import com.ai.ipu.push.server.mqtt.processer.IMqttDefineProcesser;
import com.ai.ipu.push.server.mqtt.processer.MqttProcesserManager;
import com.ai.ipu.push.server.mqtt.tool.MqttServerTool;
import com.ai.ipu.push.server.session.PushSession;
import com.ai.ipu.push.server.topic.ITopicResponse;
import com.ai.ipu.push.server.topic.TopicResponseManager;
import com.ai.ipu.push.server.topic.impl.DefaultTopicResponse;
import com.ai.ipu.push.server.util.DefineServerManager;

import io.netty.buffer.ByteBufUtil;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttMessageType;
import io.netty.handler.codec.mqtt.MqttPublishMessage;
import io.netty.handler.codec.mqtt.MqttQoS;
import io.netty.util.AttributeKey;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.io.InputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

class MqttServerTest {

	private TestServer server;

	@BeforeEach
	void start() throws Exception {
		server = new TestServer();
	}

	@AfterEach
	void stop() {
		DefineServerManager.registerAuthenticator(null);
		DefineServerManager.registerDisconnect(null);
		DefineServerManager.registerDefineHandler(null);
		MqttProcesserManager.registerDefineProcesser(MqttMessageType.PUBLISH, null);
		server.close();
	}

	/** 收到的消息："topic qos payload" */
	private static LinkedBlockingQueue<String> received(MqttClient client) {
		// Paho calls messageArrived on its own thread, so a blocking queue hands messages to the
		// test thread; setCallback replaces any earlier callback, so call this once per client,
		// before subscribing.
		LinkedBlockingQueue<String> queue = new LinkedBlockingQueue<>();
		client.setCallback(new org.eclipse.paho.client.mqttv3.MqttCallback() {
			public void connectionLost(Throwable cause) {
			}

			public void messageArrived(String topic, org.eclipse.paho.client.mqttv3.MqttMessage message) {
				queue.add(topic + " " + message.getQos() + " " + new String(message.getPayload()));
			}

			public void deliveryComplete(org.eclipse.paho.client.mqttv3.IMqttDeliveryToken token) {
			}
		});
		return queue;
	}

	private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
		// Up to 100 checks 50 ms apart, about 5 seconds, then a final assert so a condition that
		// never holds fails the test.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
		assertTrue(condition.getAsBoolean());
	}

	@Test
	void publishReachesSubscribersAtLowerQos() throws Exception {
		MqttClient sub = server.connect("sub");
		LinkedBlockingQueue<String> queue = received(sub);
		sub.subscribe("t/one", 1);
		sub.subscribe("t/zero", 0);
		// A QoS 2 request is granted QoS 1.
		assertArrayEquals(new int[] { 1 }, sub.subscribeWithResponse(new String[] { "t/two" }, new int[] { 2 }).getGrantedQos());
		assertEquals(MqttQoS.AT_LEAST_ONCE, MqttServerTool.takeTopicClient("t/one").getQosMap().get("sub"));

		MqttClient pub = server.connect("pub");
		// QoS 1的publish在收到PUBACK后才返回
		pub.publish("t/one", "a".getBytes(), 1, false);
		// Delivered QoS is the lower of publish and subscription QoS: t/one 1 and 1 gives 1,
		// t/zero 1 and 0 gives 0, t/two 0 and 1 gives 0.
		pub.publish("t/zero", "b".getBytes(), 1, false);
		pub.publish("t/two", "c".getBytes(), 0, false);
		// t/other has no subscriber, so the final 300 ms poll must stay empty.
		pub.publish("t/other", "d".getBytes(), 0, false);
		assertEquals("t/one 1 a", queue.poll(5, TimeUnit.SECONDS));
		assertEquals("t/zero 0 b", queue.poll(5, TimeUnit.SECONDS));
		assertEquals("t/two 0 c", queue.poll(5, TimeUnit.SECONDS));
		assertNull(queue.poll(300, TimeUnit.MILLISECONDS));
		pub.disconnect();
		sub.disconnect();
	}

	@Test
	void connectRefusedByAuthenticatorOrEmptyClientId() throws Exception {
		DefineServerManager.registerAuthenticator((clientId, userName, password) -> "u".equals(userName) && "p".equals(password));
		MqttConnectOptions options = new MqttConnectOptions();
		options.setMqttVersion(MqttConnectOptions.MQTT_VERSION_3_1_1);
		options.setUserName("u");
		options.setPassword("wrong".toCharArray());
		// Paho reports the CONNACK refusal code as the reason code, so this expects bad user name
		// or password, not not authorized.
		MqttException refused = assertThrows(MqttException.class, () -> server.connect("c1", options));
		assertEquals(MqttException.REASON_CODE_FAILED_AUTHENTICATION, refused.getReasonCode());
		options.setPassword("p".toCharArray());
		server.connect("c1", options).disconnect();

		DefineServerManager.registerAuthenticator(null);
		// INVALID_CLIENT_ID matches a CONNACK of identifier rejected.
		MqttException rejected = assertThrows(MqttException.class, () -> server.connect(""));
		assertEquals(MqttException.REASON_CODE_INVALID_CLIENT_ID, rejected.getReasonCode());
	}

	@Test
	void unsubscribeStopsDelivery() throws Exception {
		MqttClient client = server.connect("unsub");
		LinkedBlockingQueue<String> queue = received(client);
		client.subscribe("u/a", 0);
		client.subscribe("u/b", 0);
		client.unsubscribe("u/a");
		assertFalse(MqttServerTool.takeTopicClient("u/a").getClientIds().contains("unsub"));
		client.publish("u/a", "gone".getBytes(), 0, false);
		// u/b follows u/a on one connection, so getting the marker first and then nothing shows
		// the u/a publish was not delivered.
		client.publish("u/b", "marker".getBytes(), 0, false);
		assertEquals("u/b 0 marker", queue.poll(5, TimeUnit.SECONDS));
		assertNull(queue.poll(200, TimeUnit.MILLISECONDS));
		client.disconnect();

		// 不同线程上的客户端同时订阅同一topic
		TopicClientEntity shared = new TopicClientEntity("u/shared");
		// Four threads add 20000 distinct ids each to one entity; both collections must reach
		// 80000, so concurrent addClient calls must lose no entry.
		Thread[] threads = new Thread[4];
		for (int t = 0; t < threads.length; t++) {
			String prefix = "c" + t + "-";
			threads[t] = new Thread(() -> {
				for (int i = 0; i < 20000; i++) {
					shared.addClient(prefix + i, MqttQoS.AT_MOST_ONCE);
				}
			});
			threads[t].start();
		}
		for (Thread thread : threads) {
			thread.join();
		}
		assertEquals(80000, shared.getClientIds().size());
		assertEquals(80000, shared.getQosMap().size());
	}

	@Test
	void startFailsWhenPortInUse() throws Exception {
		try (ServerSocket taken = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
			// assertTimeoutPreemptively rethrows what start throws, so assertThrows still sees the
			// BindException, and a start that blocks fails after 10 seconds instead of hanging the
			// run.
			assertThrows(BindException.class, () -> assertTimeoutPreemptively(Duration.ofSeconds(10), () -> new MqttServer(taken.getLocalPort()).start()));
		}
	}

	@Test
	void pingAnsweredAndSilentClientClosed() throws Exception {
		try (Socket socket = server.rawConnect("silent")) {
			// A PINGREQ with remaining length 0; PINGRESP, 0xD0 0x00, is expected back.
			socket.getOutputStream().write(new byte[] { (byte) 0xC0, 0 });
			InputStream in = socket.getInputStream();
			assertEquals(0xD0, in.read());
			assertEquals(0, in.read());
			// rawConnect asked for a 60 s keep-alive, so a close near 3 s comes from the server's
			// idle timeout; the 2500 ms floor rules out an immediate close.
			long start = System.currentTimeMillis();
			// 测试配置的channelIdleTimeout为3秒
			assertEquals(-1, in.read());
			assertTrue(System.currentTimeMillis() - start >= 2500);
		}
	}

	@Test
	void disconnectReleasesClientWhileDropKeepsIt() throws Exception {
		List<String> released = new CopyOnWriteArrayList<>();
		// String.valueOf turns a missing CLIENT_ID attribute into the text null.
		DefineServerManager.registerDisconnect(channel -> released.add(String.valueOf(channel.attr(AttributeKey.valueOf("CLIENT_ID")).get())));

		MqttClient client = server.connect("leaver");
		client.subscribe("d/t", 1);
		// Looked up before disconnecting, since the lookup returns null afterwards and the id is
		// still needed for the release flag check.
		Channel leaver = MqttServerTool.takeClientChannel("leaver");
		client.disconnect();
		waitFor(() -> released.contains("leaver"));
		assertFalse(MqttServerTool.takeTopicClient("d/t").getClientIds().contains("leaver"));
		assertNull(MqttServerTool.takeClientChannel("leaver"));
		assertFalse(MqttServerTool.isReleaseFlag(leaver.id()));

		Socket socket = server.rawConnect("dropper");
		// SUBSCRIBE d/t QoS 0，读SUBACK
		socket.getOutputStream().write(new byte[] { (byte) 0x82, 8, 0, 1, 0, 3, 'd', '/', 't', 0 });
		// The SUBSCRIBE's remaining length 8 is packet id (2), topic length (2), d/t (3) and QoS
		// (1); the 5-byte SUBACK is read so the subscription exists before the drop.
		socket.getInputStream().readNBytes(5);
		Channel dropper = MqttServerTool.takeClientChannel("dropper");
		// Closing without DISCONNECT must set the release flag, keep the d/t subscription and skip
		// the listener, unlike the clean disconnect above.
		socket.close();
		waitFor(() -> MqttServerTool.isReleaseFlag(dropper.id()));
		assertTrue(MqttServerTool.takeTopicClient("d/t").getClientIds().contains("dropper"));
		assertFalse(released.contains("dropper"));
	}

	@Test
	void defineProcesserAndHandlerHooks() throws Exception {
		CountDownLatch handlerActive = new CountDownLatch(1);
		// Counting down here shows the registered handler sees the new connection; calling super
		// keeps the default behaviour.
		DefineServerManager.registerDefineHandler(new AbstractDefineHandler() {
			@Override
			public void channelActive(ChannelHandlerContext ctx) throws Exception {
				handlerActive.countDown();
				super.channelActive(ctx);
			}
		});
		List<String> calls = new CopyOnWriteArrayList<>();
		List<MqttPublishMessage> dropped = new CopyOnWriteArrayList<>();
		// doStart returning false ends processing, so drop gets no doProcesser or doEnd call and
		// is not delivered; the QoS 1 keep publish reaches doProcesser with PUBACK as ackMessage,
		// then doEnd.
		MqttProcesserManager.registerDefineProcesser(MqttMessageType.PUBLISH, new IMqttDefineProcesser() {
			public boolean doStart(ChannelHandlerContext ctx, MqttMessage msg) {
				String payload = ((MqttPublishMessage) msg).payload().toString(java.nio.charset.StandardCharsets.UTF_8);
				calls.add("start " + payload);
				if ("drop".equals(payload)) {
					dropped.add((MqttPublishMessage) msg);
				}
				return !"drop".equals(payload);
			}

			public boolean doProcesser(ChannelHandlerContext ctx, MqttMessage msg, MqttMessage ackMessage) {
				calls.add("processer " + ackMessage.fixedHeader().messageType());
				return true;
			}

			public void doEnd(ChannelHandlerContext ctx, MqttMessage msg, MqttMessage ackMessage) {
				calls.add("end");
			}
		});

		MqttClient client = server.connect("hooked");
		assertTrue(handlerActive.await(5, TimeUnit.SECONDS));
		LinkedBlockingQueue<String> queue = received(client);
		client.subscribe("h/t", 1);
		// Published before keep on the same connection, so keep arriving first in the queue shows
		// drop was not delivered.
		client.publish("h/t", "drop".getBytes(), 0, false);
		client.publish("h/t", "keep".getBytes(), 1, false);
		assertEquals("h/t 1 keep", queue.poll(5, TimeUnit.SECONDS));
		waitFor(() -> calls.contains("end"));
		assertEquals(List.of("start drop", "start keep", "processer PUBACK", "end"), calls);
		// doStart返回false的publish也已释放
		waitFor(() -> dropped.get(0).refCnt() == 0);
		client.disconnect();
	}

	@Test
	void topicResponseCacheAndSessionAttributes() throws Exception {
		String name = DefaultTopicResponse.class.getName();
		// A second lookup by the same class name returns the same instance; an unknown name
		// surfaces as ClassNotFoundException.
		ITopicResponse response = TopicResponseManager.createTopicResponse(name);
		assertSame(response, TopicResponseManager.createTopicResponse(name));
		assertThrows(ClassNotFoundException.class, () -> TopicResponseManager.createTopicResponse("no.such.Response"));
		// The returned publish owns its payload buffer, so the test releases it after the checks.
		MqttPublishMessage publish = TopicResponseManager.getDefaultTopicResponse().createResponse("r/t", "x".getBytes(), MqttQoS.AT_LEAST_ONCE, 7);
		assertEquals("r/t", publish.variableHeader().topicName());
		assertEquals(7, publish.variableHeader().packetId());
		assertEquals("x", new String(ByteBufUtil.getBytes(publish.payload())));
		publish.release();

		EmbeddedChannel channel = new EmbeddedChannel(new ChannelInboundHandlerAdapter());
		PushSession session = new PushSession(channel.pipeline().firstContext());
		session.setAccount("acc");
		session.setAttribute("k", "v");
		assertEquals("acc", channel.attr(PushSession.KEY_ACCOUNT).get());
		assertTrue(session.contains("k"));
		session.removeAttribute("k");
		assertFalse(session.contains("k"));
		assertEquals(channel.id().asLongText(), session.getSessionId());
	}
}
