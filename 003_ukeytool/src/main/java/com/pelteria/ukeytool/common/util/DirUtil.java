/*
 * Resolves the working directory once and builds the root, cfg and res paths from it.
 */
package com.pelteria.ukeytool.common.util;

import java.io.File;
import java.io.IOException;

public class DirUtil {
	private static String baseDir = null;
	static{
		// 初始化root
		File file = new File(".");
		try {
			baseDir = file.getCanonicalPath();
		} catch (IOException e) {
			// If resolving fails, baseDir stays null and every path below begins with "null".
			System.out.println("获取根路径失败");
			e.printStackTrace();
		} 
	}
	
	public static String getRoot(){
		return baseDir;
	}
	 
	public static String getCfg(){
		// Ends with a separator, so callers add file names directly, e.g. "config.ini".
		return baseDir + File.separator + "cfg" + File.separator;
	}

	public static String getRes(){
		return baseDir + File.separator + "res" + File.separator;
	}
}
