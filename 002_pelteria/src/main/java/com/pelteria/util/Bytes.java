/*
 * Converts between ints and big-endian byte arrays, slices and joins arrays, and converts byte
 * arrays to and from hex text.
 */
package com.pelteria.util;

/**
 * 字节数组工具, 整数均为大端序
 */
public class Bytes {

	public static byte[] int2bytes(int n) {
		return new byte[] { (byte) (n >>> 24), (byte) (n >>> 16), (byte) (n >>> 8), (byte) n };
	}

	public static int bytes2int(byte[] b) {
		return bytes2int(b, 0);
	}

	public static int bytes2int(byte[] b, int off) {
		// Each byte is masked with 0xFF before shifting, so a byte of 0x80 contributes 0x80
		// instead of sign-extending to 0xFFFFFF80. Four bytes must be present from off.
		return ((b[off] & 0xFF) << 24) | ((b[off + 1] & 0xFF) << 16) | ((b[off + 2] & 0xFF) << 8) | (b[off + 3] & 0xFF);
	}

	public static byte[] short2bytes(int n) {
		// Only the low 16 bits are kept: 0x12345 gives {0x23, 0x45}.
		return new byte[] { (byte) (n >>> 8), (byte) n };
	}

	public static int bytes2short(byte[] b) {
		return ((b[0] & 0xFF) << 8) | (b[1] & 0xFF);
	}

	public static byte[] subbytes(byte[] b, int off, int len) {
		byte[] r = new byte[len];
		System.arraycopy(b, off, r, 0, len);
		return r;
	}

	/**
	 * 依次连接, 跳过 null
	 */
	public static byte[] catbytes(byte[]... arrays) {
		int len = 0;
		for (byte[] a : arrays) {
			len += a == null ? 0 : a.length;
		}
		byte[] r = new byte[len];
		int pos = 0;
		for (byte[] a : arrays) {
			if (a != null) {
				System.arraycopy(a, 0, r, pos, a.length);
				pos += a.length;
			}
		}
		return r;
	}

	public static String bytes2hex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b) {
			// Two uppercase digits per byte, so a zero byte becomes "00".
			sb.append(String.format("%02X", x & 0xFF));
		}
		return sb.toString();
	}

	public static byte[] hex2bytes(String hex) {
		// Two characters make one byte. With an odd length the last character is ignored, and a
		// pair that is not hex throws NumberFormatException.
		byte[] r = new byte[hex.length() / 2];
		for (int i = 0; i < r.length; i++) {
			r[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return r;
	}
}
