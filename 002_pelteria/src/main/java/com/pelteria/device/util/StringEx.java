/*
 * Wraps a string so that contains and startsWith compare both sides after lower-casing them.
 */
package com.pelteria.device.util;

/**
 * 不区分大小写的字符串查找
 */
public class StringEx {

	private String str;

	public StringEx(String str) {
		this.str = str;
	}

	/**
	 * toLowerCase() with no locale uses the default locale, and both strings are lower-cased again
	 * on every call.
	 */
	public boolean contains(String s) {
		return str.toLowerCase().contains(s.toLowerCase());
	}

	public boolean startsWith(String s) {
		return str.toLowerCase().startsWith(s.toLowerCase());
	}

	/**
	 * The new wrapper keeps the original letter case.
	 */
	public StringEx substring(int beginIndex) {
		return new StringEx(str.substring(beginIndex));
	}

	@Override
	public String toString() {
		return str;
	}
}
