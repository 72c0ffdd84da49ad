/*
 * Minimal Netty WebSocket client for the tests. The constructor connects, with TLS when a keystore
 * is given, and blocks until the upgrade completes. Every received text frame is parsed to JSON
 * and queued. send writes a request and takes the next queued frame that is not a plug event as
 * its reply, while next takes any frame. Replies are matched to requests only by order, so one
 * request may be pending at a time.
 */
package com.pelteria.wsocket;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.http.DefaultHttpHeaders;
import io.netty.handler.codec.http.HttpClientCodec;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketClientHandshakerFactory;
import io.netty.handler.codec.http.websocketx.WebSocketClientProtocolHandler;
import io.netty.handler.codec.http.websocketx.WebSocketVersion;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;

import java.net.URI;
import java.security.KeyStore;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.TrustManagerFactory;

/**
 * WebSocket client of the tests: sends JSON text frames, queues the frames that come back. For
 * wss it trusts the certificate of the given keystore (the service's own, self-signed).
 */
public class WsClient implements AutoCloseable {

	private static final Gson GSON = new Gson();
	/**
	 * A single event-loop thread serves the channel; close shuts it down.
	 */
	private final EventLoopGroup group = new NioEventLoopGroup(1);
	/**
	 * Filled on the event-loop thread and drained by the test thread; the blocking queue hands
	 * frames between them.
	 */
	private final BlockingQueue<JsonObject> in = new LinkedBlockingQueue<JsonObject>();
	private final Channel ch;

	public WsClient(String url, KeyStore trust) throws Exception {
		URI uri = new URI(url);
		SslContext ssl = null;
		if (trust != null) {
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(trust);
			// Trusts only the certificates in the given keystore, not the platform defaults.
			ssl = SslContextBuilder.forClient().trustManager(tmf).build();
		}
		// Released on HANDSHAKE_COMPLETE; the constructor waits on it for up to 10 s.
		CountDownLatch shaken = new CountDownLatch(1);
		// Final copy, so the anonymous initializer can capture it.
		SslContext sslCtx = ssl;
		ch = new Bootstrap().group(group).channel(NioSocketChannel.class).handler(new ChannelInitializer<SocketChannel>() {
			@Override
			protected void initChannel(SocketChannel c) {
				if (sslCtx != null)
					c.pipeline().addLast(sslCtx.newHandler(c.alloc(), uri.getHost(), uri.getPort()));
				// The client speaks version 13 with no subprotocol and no extensions; the
				// aggregator hands it whole HTTP responses.
				c.pipeline().addLast(new HttpClientCodec(), new HttpObjectAggregator(65536),
						new WebSocketClientProtocolHandler(WebSocketClientHandshakerFactory.newHandshaker(uri,
								WebSocketVersion.V13, null, false, new DefaultHttpHeaders())),
						new SimpleChannelInboundHandler<TextWebSocketFrame>() {
							@Override
							protected void channelRead0(ChannelHandlerContext ctx, TextWebSocketFrame f) {
								// Queues every frame alike: replies and pushed plug events.
								in.add(GSON.fromJson(f.text(), JsonObject.class));
							}

							@Override
							public void userEventTriggered(ChannelHandlerContext ctx, Object evt) {
								if (evt == WebSocketClientProtocolHandler.ClientHandshakeStateEvent.HANDSHAKE_COMPLETE)
									shaken.countDown();
							}
						});
			}
		}).connect(uri.getHost(), uri.getPort()).sync().channel();
		// sync waits only for the TCP connection; the latch waits for the upgrade and fails after
		// 10 s.
		if (!shaken.await(10, TimeUnit.SECONDS))
			throw new IllegalStateException("handshake with " + url + " failed");
	}

	/** Sends a request text and returns the next reply that is not a plug event. */
	public JsonObject send(String req) throws InterruptedException {
		ch.writeAndFlush(new TextWebSocketFrame(req));
		JsonObject resp;
		// Drops plug events that arrive before the reply, so next never sees them; waits up to 30
		// s per frame and returns null on timeout.
		do {
			resp = in.poll(30, TimeUnit.SECONDS);
		} while (resp != null && "SOF_DevicePlugMessage".equals(str(resp, "cmd")));
		System.out.println("> " + req + "\n< " + resp);
		return resp;
	}

	/** The next frame pushed to this client, or null. */
	public JsonObject next(int seconds) throws InterruptedException {
		return in.poll(seconds, TimeUnit.SECONDS);
	}

	public static String str(JsonObject o, String key) {
		// null when the key is absent or JSON null, so callers can compare it without checks.
		return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
	}

	@Override
	public void close() {
		// Waits for the channel to close before stopping its event loop.
		ch.close().awaitUninterruptibly();
		group.shutdownGracefully();
	}
}
