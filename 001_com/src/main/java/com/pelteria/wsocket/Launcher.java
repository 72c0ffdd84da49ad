/*
 * Starts the local WebSocket service. initCfg loads config.ini into the static fields of Constants
 * and creates the service object. main then probes for free ports and starts one Netty server
 * thread per port, plain and, when SSLFILE is set, TLS, followed by a DeviceChangeEvent thread.
 * initCfg must run first because the port scan reads Constants.startPort and the event thread
 * reads Constants.SERVICE. Each Launcher instance is a Runnable that serves one port with its own
 * channel initializer.
 */
package com.pelteria.wsocket;

import com.pelteria.jce.provider.JKunitrustProvider;
import com.pelteria.jsse.provider.JKunitrustJSSE;
import com.pelteria.wsocket.action.DeviceChangeEvent;
import com.pelteria.wsocket.action.WebSocketServerInitializer;
import com.pelteria.wsocket.common.utils.Constants;
import com.pelteria.wsocket.common.utils.DirUtil;
import com.pelteria.wsocket.common.utils.StrUtils;
import com.pelteria.wsocket.service.impl.SKFUkeyService;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.Security;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class Launcher implements Runnable {

	private static final Logger logger = Logger.getLogger(Launcher.class);

	private int port;
	
	private ChannelInitializer<SocketChannel> channelInitializer;
	
	public Launcher(int port, ChannelInitializer<SocketChannel> channelInitializer){
		this.port = port;
		this.channelInitializer = channelInitializer;
	}
	
    static {
        // Runs at class load, before main, so the providers are registered and log4j is configured
        // from the config directory before initCfg logs anything or a server starts.
        Security.addProvider(new JKunitrustProvider());
        Security.addProvider(new JKunitrustJSSE());
        
        PropertyConfigurator.configure(DirUtil.getCfg() + "log4j.properties");
    }

    
    /**
     * Returns true when something on the loopback address accepts a connection within 200 ms,
     * meaning the port is taken. A refusal or a timeout returns false, which main treats as a free
     * port.
     */
    public static boolean checkNetPort(int port) {
        try {
            Socket socket = new Socket();
            socket.connect(new InetSocketAddress("127.0.0.1", port), 200);
            socket.close();
        } catch(IOException e){
            return false;
        }
        return true;
    }

	/**
	 * A missing or invalid required key, or an unreadable file, logs an error and ends the process
	 * with System.exit(0). So Constants.SERVICE is only assigned once every setting has loaded.
	 */
	public static void initCfg() {
		try{
			Properties prop = new Properties();
			try(FileInputStream in = new FileInputStream(DirUtil.getCfg()+"config.ini")){
				prop.load(in);
			}
			//jna库
			String libFile = (String) prop.get("JNALIB");
			if(StrUtils.isBlank(libFile)){
				logger.error("配置信息不存在[JNALIB]");
				System.exit(0);
			}
			// A leading dot means relative to DirUtil.getRoot(), and only the dot is dropped, so
			// "./lib/a.so" becomes the root plus "/lib/a.so".
			if(libFile.startsWith(".")){
				libFile = DirUtil.getRoot()+libFile.substring(1);
			}
			Constants.libPath = libFile;

			//起始端口号
			String startPort = (String) prop.get("STARTPORT");
			
			if(!StrUtils.isInteger(startPort)){
				logger.error("配置信息不存在或非法[STARTPORT]");
				System.exit(0);
			}
			Constants.startPort = Integer.parseInt(startPort);
			
			//是否支持SSL 
			String sslFile = (String) prop.get("SSLFILE");
			if(!StrUtils.isBlank(sslFile)){
				Constants.isSupportSSL = true;
				if(sslFile.startsWith(".")){
					sslFile = DirUtil.getRoot()+sslFile.substring(1);
				}
				Constants.sslFile = sslFile;
				// The password is only read when an SSL file is configured, and it stays null if
				// SSLPASSWD is absent.
				Constants.sslPasswd = (String) prop.get("SSLPASSWD");
			}else{
				Constants.isSupportSSL = false;
			}
			
			Constants.wpath = (String) prop.get("WPATH");

			logger.debug("SKF库文件名: " + Constants.libPath);
			logger.debug("起始端口号: " + Constants.startPort);
			if(Constants.isSupportSSL){
				logger.debug("SSL证书文件路径: " + Constants.sslFile);
			}
			logger.debug("服务监听路径: " + Constants.wpath);
		}catch (IOException e) {
			logger.error("加载配置文件失败:"+e.getMessage(),e);
			System.exit(0);
		}
		Constants.SERVICE = new SKFUkeyService();
	}

	public static void main(String[] args) {
		initCfg();

		int wsPort = 0;
		int wssPort = 0;
		
		// Tries up to five candidates spaced 13 apart. With STARTPORT 9000 these are 9000, 9013,
		// 9026, 9039 and 9052, and the first one nobody answers on is used.
		for (int i = 0; i < 5; i++) {
			int tmp = Constants.startPort + (i * 13);
			if (!checkNetPort(tmp)) {
				wsPort = tmp;
				break;
			}
		}

		// Zero doubles as the not-found marker, so the process exits when all five candidates are
		// in use.
		if(wsPort == 0){
			logger.error("找不到可用的端口号作为WS服务端口");
			System.exit(0);
		}

		if(Constants.isSupportSSL){

			for (int i = 0; i < 5; i++) {
				// The WSS candidates sit one above the WS ones, for example 9001, 9014, 9027, 9040
				// and 9053 for STARTPORT 9000, so the two scans never pick the same port.
				int tmp = Constants.startPort + 1 + (i * 13);
				if (!checkNetPort(tmp)) {
					wssPort = tmp;
					break;
				}
			}

			if(wssPort == 0){
				logger.error("找不到可用的端口号作为WSS服务端口");
				System.exit(0);
			}
		}
		
		new Thread(new Launcher(wsPort,new WebSocketServerInitializer(false))).start();
		logger.info("ws server start at "+wsPort+"...");
		
		if(Constants.isSupportSSL){
			new Thread(new Launcher(wssPort, new WebSocketServerInitializer(true))).start();
			logger.info("wss server start at "+wssPort+"...");
		}

		new Thread(new DeviceChangeEvent()).start();
		
		logger.info("all work start success, path["+Constants.wpath+"]");
		logger.info("VERSION "+Version.VERSION);
	}

	@Override
	public void run() {
		// One acceptor thread takes new connections and hands them to the worker group, which runs
		// the channelInitializer pipeline for each accepted socket.
		EventLoopGroup masterGroup = new NioEventLoopGroup(1);
		EventLoopGroup workerGroup = new NioEventLoopGroup();
		try {
			ServerBootstrap b = new ServerBootstrap();
			b.group(masterGroup, workerGroup)
				.channel(NioServerSocketChannel.class)
				.childHandler(channelInitializer)
				.option(ChannelOption.SO_BACKLOG, 128)
				.childOption(ChannelOption.SO_KEEPALIVE, true);
			
			try {
				// Blocks until the port is bound, then blocks this thread until the server channel
				// closes. The finally block then shuts both event loop groups down.
				Channel ch = b.bind(this.port).sync().channel();
				ch.closeFuture().sync();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		} finally {
			masterGroup.shutdownGracefully();
			workerGroup.shutdownGracefully();
		}
	}
}
