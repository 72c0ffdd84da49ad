package com.pelteria.ukeytool.common.util;

public class StrUtils {

	/**
	 * null, "" and whitespace only are blank.
	 */
	public static boolean isBlank(String str) {
		return str == null || str.trim().isEmpty();
	}
}
