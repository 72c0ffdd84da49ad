/*
 * isBlank counts null, empty and whitespace-only as blank; isInteger answers false on null or any
 * parse failure.
 */
package com.pelteria.wsocket.common.utils;

public class StrUtils {

	public static boolean isBlank(String str) {
		return str == null || str.trim().length() == 0;
	}

	// 可由Integer.parseInt解析的十进制整数
	public static boolean isInteger(String str) {
		if (str == null) {
			return false;
		}
		try {
			Integer.parseInt(str);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}
}
