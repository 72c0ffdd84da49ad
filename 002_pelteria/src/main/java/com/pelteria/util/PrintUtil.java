/*
 * Prints a byte array as uppercase hex on one line, or prints the word null for a null array.
 */
package com.pelteria.util;

/**
 * 打印工具
 */
public class PrintUtil {

	public static void printWithHex(byte[] b) {
		System.out.println(b == null ? "null" : Bytes.bytes2hex(b));
	}
}
