/*
 * Locates swsds.ini by checking the working directory first and then the JarUtil jar directory. It
 * returns null when neither location holds the file.
 */
package com.pelteria.util;

import java.io.File;

public class ConfigPath {
	/**
	 * 查找配置文件路径
	 * @return		配置文件路径
	 */
	public static String findCoinfigFilePath() {
		//1-从当前路径下寻找
		String path = "./swsds.ini";
		if(new File(path).exists()) {
			return path;
		}
		//2-查找JAR包路径
		JarUtil util = new JarUtil(JarUtil.class);
		path = util.getJarPath() + "/swsds.ini";
		if(new File(path).exists()) {
			return path;
		}
		return null;
	}
}
