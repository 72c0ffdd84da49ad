/*
 * Process-wide settings held in public static fields: a concurrent map of Netty channels keyed by
 * string, startup and SSL settings with SSL off by default, and a shared UkeyService.
 */
package com.pelteria.wsocket.common.utils;

import com.pelteria.wsocket.service.UkeyService;

import io.netty.channel.Channel;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Constants {

	// 通道池
	public static Map<String, Channel> allChannel = new ConcurrentHashMap<String, Channel>();

	// 库路径
	public static String libPath;

	// 启动端口
	public static int startPort;

	// 证书文件
	public static String sslFile;

	// 证书密码
	public static String sslPasswd;

	public static String wpath;

	// 是否支持SSL连接
	public static boolean isSupportSSL = false;

	// UkeyService实例
	public static UkeyService SERVICE;

}
