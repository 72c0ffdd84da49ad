/*
 * Converts between byte arrays and uppercase hex strings, and formats lengths as hex.
 */
package com.pelteria.ukeytool.common.util;

/**
 * 数据工具类
 * 
 */
public class DataUtil {

	/**
	 * byte转16进制字符串
	 * 
	 * @param by
	 * @return
	 */
	public static String bytes2HexStr(byte[] by) {
		// A null or empty array gives null, not ""; e.g. {0x0A, (byte)0xFF} gives "0AFF".
		if (by != null && by.length > 0) {
			StringBuffer sb = new StringBuffer();
			int v;
			for (byte b : by) {
				v = b & 0xFF;// 与运算，只保留低8位
				String hex = Integer.toHexString(v);
				if (hex.length() < 2) {
					sb.append(0);
				}
				sb.append(hex);
			}
			return sb.toString().toUpperCase();
		}
		return null;
	}

	/**
	 * 16进制字符串转byte数组
	 * 
	 * @param hexStr
	 * @return
	 */
	public static byte[] hexStr2Bytes(String hexStr) {
		// Null, empty or odd-length input gives null; "0aff" is uppercased and gives {0x0A,
		// (byte)0xFF}.
		if (hexStr == null || hexStr.length() <= 0 || hexStr.length() % 2 != 0) {
			return null;
		}
		int len = hexStr.length() / 2;
		char[] src = hexStr.toUpperCase().toCharArray();// 转大写
		byte[] target = new byte[len];
		for (int i = 0; i < len; i++) {
			target[i] = (byte) (char2byte(src[2 * i]) << 4 | char2byte(src[2 * i + 1]));
			// 左边比特和右边比特位运算
		}
		return target;
	}

	/**
	 * Description 将字符转换成byte
	 * 
	 * @param c
	 * @return
	 */
	private static byte char2byte(char c) {
		// Gives -1 for any character that is not a hex digit.
		return (byte) "0123456789ABCDEF".indexOf(c);
	}

	/**
	 * 获取转换成为16进制的长度
	 * 
	 * @param len
	 * @return
	 */
	public static String getLen(int len) {
		// Pads to at least four hex digits, e.g. 255 gives "00FF"; 70000 gives "11170", which is
		// not cut to four.
		String l = Integer.toHexString(len).toUpperCase();
		if (l.length() == 1) {
			return "000" + l;
		} else if (l.length() == 2) {
			return "00" + l;
		} else if (l.length() == 3) {
			return "0" + l;
		}
		return l;
	}
}
