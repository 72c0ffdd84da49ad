/*
 * Turns the class's code-source URL into a file path: a jar file yields its parent directory, and
 * a directory yields itself.
 */
package com.pelteria.util;

import java.io.File;

/**
 * 取类所在 jar 文件 (或 classes 目录) 的所在目录
 */
public class JarUtil {

	private Class<?> clazz;

	public JarUtil(Class<?> clazz) {
		this.clazz = clazz;
	}

	public String getJarPath() {
		try {
			File f = new File(clazz.getProtectionDomain().getCodeSource().getLocation().toURI());
			return f.isFile() ? f.getParent() : f.getPath();
		} catch (Exception e) {
			return new File(".").getAbsolutePath();
		}
	}
}
