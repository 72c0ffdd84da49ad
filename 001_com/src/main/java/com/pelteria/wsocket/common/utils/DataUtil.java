/*
 * Converts between byte arrays and uppercase hex strings, and formats integers as fixed-width hex.
 * Each byte maps to two hex digits, so an encoded string is twice the byte length.
 */
package com.pelteria.wsocket.common.utils;

/**
 * 
 * 转换辅助类
 * buffer(byte[]) <--> String(hex)<--> int
 * 
 */

public class DataUtil {

    /**
     * 字节数组转16进制字符串
     */
    public static String bytes2HexStr(byte[] by) {

        return bytes2HexStr(by, 0, by.length);
    }

    /**
     * 字节数组转16进制字符串
     */
    public static String bytes2HexStr(byte[] by, int offset, int len) {

        // 参数校验
        if (by == null || by.length <= 0 || len <= 0) return null;

        StringBuffer sb = new StringBuffer();

        // 生成string
        for (int i = offset; i < offset + len; i++) {

            // Masking with 0xFF turns negative bytes into 0..255. For example, byte -1 becomes
            // 255, which gives "ff" and is later uppercased to "FF".
            int v = by[i] & 0xFF;
            String hex = Integer.toHexString(v);
            // A single-digit value gets a leading zero so that each byte takes exactly two
            // characters; for example, 10 gives "0a".
            if (hex.length() < 2) {
                sb.append(0);
            }
            sb.append(hex);
        }

        // 返回大写
        return sb.toString().toUpperCase();
    }

    public static String byte2Hex(byte by) {

        String hex = Integer.toHexString(by & 0xFF);
        // Returns one byte as a 0x-prefixed, zero-padded lowercase pair; for example, 5 gives
        // "0x05".
        return hex.length() < 2 ? "0x" + "0" + hex : "0x" + hex;
    }

    /**
     * 16进制字符串转字节数组
     */
    public static byte[] hexStr2Bytes(String hexStr) {

        // 参数校验
        if (hexStr == null || hexStr.length() <= 0 || hexStr.length() % 2 != 0) return null;

        // 初始化变量
        int len = hexStr.length() / 2;
        char[] src = hexStr.toUpperCase().toCharArray();
        byte[] target = new byte[len];

        // 生成byte数组
        for (int i = 0; i < len; i++) {
            // The high nibble comes from the even character and the low nibble from the odd one,
            // so "A5" gives 10<<4 | 5 = 0xA5. Uppercasing first lets lowercase input match the
            // digit table.
            target[i] = (byte)(char2byte(src[i * 2]) << 4 | char2byte(src[i * 2 + 1]));
        }

        return target;

    }

    /**
     * 16进制字符转字节
     */
    private static byte char2byte(char c) {
        // Maps a hex digit to 0..15 by its position in the table; any other character gives -1.
        return (byte)"0123456789ABCDEF".indexOf(c);
    }

    public static String getLen(int len) {

        // Pads to four hex digits, so 26 gives "001A". Values that need more than four digits,
        // including any negative value, come back unpadded.
        String l = Integer.toHexString(len).toUpperCase();

        if (l.length() == 1) {
            return "000" + l;
        }else if (l.length() == 2) {
            return "00" + l;
        }else if (l.length() == 3) {
            return "0" + l;
        }

        return l;
    }

}
