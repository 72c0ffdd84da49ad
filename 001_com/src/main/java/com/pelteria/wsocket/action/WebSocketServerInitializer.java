/*
 * Builds the Netty pipeline for each accepted connection of the WebSocket server. The constructor
 * loads a server TLS context once, and only when ssl is true. initChannel then puts TLS (if
 * loaded) first, followed by HTTP decoding, message aggregation, the WebSocket upgrade on the
 * configured path and the application handler.
 */
package com.pelteria.wsocket.action;

import com.pelteria.wsocket.common.utils.Constants;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.codec.http.websocketx.WebSocketServerProtocolHandler;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;

import java.io.File;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;

import org.apache.log4j.Logger;

public class WebSocketServerInitializer extends ChannelInitializer<SocketChannel> {

	private static final Logger logger = Logger.getLogger(WebSocketServerInitializer.class);

	/**
	 * Stays null when ssl is false, and initChannel then adds no TLS handler.
	 */
	private SslContext sslContext;

	public WebSocketServerInitializer(boolean ssl) {
		if (!ssl) {
			return;
		}
		try {
			// A null configured password becomes an empty array, which opens the keystore and
			// unlocks its keys.
			char[] passwd = Constants.sslPasswd == null ? new char[0] : Constants.sslPasswd.toCharArray();
			KeyStore ks = KeyStore.getInstance(new File(Constants.sslFile), passwd);
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, passwd);
			sslContext = SslContextBuilder.forServer(kmf).build();
		} catch (Exception e) {
			logger.error("加载SSL证书失败: " + Constants.sslFile, e);
			// Any failure aborts construction, so no initializer exists without a TLS context once
			// ssl was requested.
			throw new IllegalStateException("加载SSL证书失败: " + e.getMessage(), e);
		}
	}

	@Override
	protected void initChannel(SocketChannel ch) throws Exception {
		ChannelPipeline pipeline = ch.pipeline();
		if (sslContext != null) {
			// Goes first so every later handler sees decrypted bytes.
			pipeline.addLast(sslContext.newHandler(ch.alloc()));
		}
		pipeline.addLast(new HttpServerCodec());
		// Joins HTTP parts into whole messages of up to 65536 bytes before the upgrade handler
		// reads them.
		pipeline.addLast(new HttpObjectAggregator(65536));
		pipeline.addLast(new WebSocketServerProtocolHandler(Constants.wpath));
		pipeline.addLast(new WebSocketServerHandler());
	}
}
