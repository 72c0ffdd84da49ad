/*
 * Finds the user's home directory through Swing's file system view.
 */
package com.pelteria.ukeytool.common.util;

import java.io.File;

import javax.swing.filechooser.FileSystemView;

/**
 * 文件工具类
 * 
 */
public class SystemUtil {
	
	/**
	 * 获取home目录
	 * 
	 * @return
	 */
	public static String getHomeDir() {
		FileSystemView fsv = FileSystemView.getFileSystemView();
		File homeDirectory = fsv.getHomeDirectory();
		// The path of whatever directory FileSystemView reports as home for this platform.
		return homeDirectory.getPath();
	}
}
