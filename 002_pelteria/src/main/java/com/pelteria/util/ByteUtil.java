/*
 * Forwards most byte helpers to Bytes under older names, and adds copy, fill, reverse and print
 * helpers.
 */
package com.pelteria.util;

/**
 * 字节数组工具, 整数均为大端序
 */
public class ByteUtil {

	public static byte[] int2bytes(int n) {
		return Bytes.int2bytes(n);
	}

	public static int bytes2int(byte[] b) {
		return Bytes.bytes2int(b);
	}

	/**
	 * Returns the two low-order bytes of n in big-endian order; for example 0x1234 gives {0x12,
	 * 0x34}.
	 */
	public static byte[] int2short(int n) {
		return Bytes.short2bytes(n);
	}

	public static byte[] subbytes(byte[] b, int off, int len) {
		return Bytes.subbytes(b, off, len);
	}

	public static byte[] catbytes(byte[] a, byte[] b) {
		return Bytes.catbytes(a, b);
	}

	public static String bytes2hex(byte[] b) {
		return Bytes.bytes2hex(b);
	}

	public static byte[] hex2bytes(String hex) {
		return Bytes.hex2bytes(hex);
	}

	/**
	 * Copies from index 0 of both arrays; each array must hold at least len bytes, or arraycopy
	 * throws.
	 */
	public static void memcpy(byte[] src, byte[] dst, int len) {
		System.arraycopy(src, 0, dst, 0, len);
	}

	/**
	 * Only the low 8 bits of val are stored in each byte.
	 */
	public static void memeset(byte[] b, int val) {
		java.util.Arrays.fill(b, (byte) val);
	}

	/**
	 * Builds a new reversed array and leaves the input unchanged.
	 */
	public static byte[] reverse(byte[] b) {
		byte[] r = new byte[b.length];
		for (int i = 0; i < b.length; i++) {
			r[i] = b[b.length - 1 - i];
		}
		return r;
	}

	public static void printHex(byte[] b) {
		System.out.println(bytes2hex(b));
	}
}
