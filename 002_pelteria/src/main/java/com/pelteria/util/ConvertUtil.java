package com.pelteria.util;

import com.pelteria.device.bean.GlobalData;

import java.math.BigInteger;
import java.util.Arrays;

public class ConvertUtil
{
	/**
	 * Integer到字节的转换
	 * 
	 * @param num 	待转的整数
	 * @return		转换结果
	 */
	public static byte[] IntToByte(int num) 
	{    	
		// Little-endian order, for example 0x01020304 gives {04, 03, 02, 01}.
		byte[] bytes = new byte[4];    	
		bytes[0] = (byte) (0xff & (num >> 0));
		bytes[1] = (byte) (0xff & (num >> 8));
		bytes[2] = (byte) (0xff & (num >> 16));
		bytes[3] = (byte) (0xff & (num >> 24));
    	return bytes;
    }
	
	/**
	 * Integer到字节的转换
	 * 
	 * @param num 	待转的整数
	 * @return		转换结果
	 */
	public static byte[] IntToByte(int num, byte[] dst, int offset) 
	{
		// dst needs four free bytes from offset, or an index exception is thrown.
		dst[offset] = (byte) (0xff & (num >> 0));
		dst[offset + 1] = (byte) (0xff & (num >> 8));
		dst[offset + 2] = (byte) (0xff & (num >> 16));
		dst[offset + 3] = (byte) (0xff & (num >> 24));
    	return dst;
    }
	
	/**
	 * CHAR索引到字节索引的转换
	 */
	public static byte CharToByte(char ch) {
		// Keeps only the low 8 bits, so chars above 0xFF lose their high byte.
		return (byte) ch;
	}
	
	/**
	 * CHAR数组到字节数组的转换
	 */
	public static byte[] CharToByte(char[] cArray) {
		int len = cArray.length;
		byte[] bArray = new byte[len];
		for(int i = 0; i < len; i++) {
			bArray[i] = (byte)cArray[i];
		}
		return bArray;
	}
	
	/**
	 * String到字节的转换
	 * @param str	待转的字符
	 * @return		转换结果
	 */
	public static byte[] StringToByte(String str) {
		int len = str.length();
		byte[] bArray = new byte[len];
		for(int i = 0; i < len; i++) {
			// Each char is cut to its low byte, the same as CharToByte.
			bArray[i] = (byte)str.charAt(i);
		}
		return bArray;
	}
	
	/**
	 * 字节到整数的转换
	 * 
	 * @param bytes	待转的字节
	 * @return		转换结果
	 */
	public static int ByteToInt(byte[] bytes) 
	{    	
		int num;
		
		// Reads only bytes 0 to 3 as little-endian, so the input needs at least four bytes.
		num = (((0xff & bytes[0]) << 0) | 
					 ((0xff & bytes[1]) << 8) | 
					 ((0xff & bytes[2]) << 16) | 
					 ((0xff & bytes[3]) << 24));    	
    		
    	return num;
    }
	
	/**
	 * 字节到字符串的转换
	 * @param bytes	待转的字节
	 * @return 		转换结果
	 */
	public static String ByteToString(byte[] bytes) {
		StringBuffer bf = new StringBuffer();
		for(int i = 0; i < bytes.length; i++) {
			bf.append((char)bytes[i]);
		}
		return bf.toString();
	}
	
	/**
	 * 字节索引到CHAR索引的转换
	 */
	public static char ByteToChar(byte b) {
		return (char)b;
	}
	
	/**
	 * 字节数组到CHAR数组的转换
	 */
	public static char[] ByteToChar(byte[] bArray) {
		int len = bArray.length;
		char[] cArray = new char[len];
		for(int i = 0; i < len; i++) {
			cArray[i] = (char)bArray[i];
		}
		return cArray;
	}
	
	/**
	 * 密钥索引的转换
	 * @param keyIndex：	密钥索引
	 * @param keyUsage：	密钥用途
	 * @return:				内部的密钥索引
	 */
	public static int TransKeyIndex(int keyIndex, int keyUsage)
	{
		int internalKeyIndex = 0;
		// With keyIndex 3 this gives 6 for usage SGD_RSA_ENC and 5 for any other usage.
		if(keyUsage == GlobalData.SGD_RSA_ENC) {		// 索引为偶数
			internalKeyIndex = (keyIndex<<1); 
		} else {					// 索引为奇数
			internalKeyIndex = (keyIndex<<1)-1; 
		}		
		return internalKeyIndex;
	}
	
	/**
	 * 将大数转化为n个字节的字节数组
	 * @param bigNum	大数
	 * @param n			字节数
	 * @return
	 */
	public static  byte[] toNBytes(BigInteger bigNum, int n) {
        byte[] tmp = bigNum.toByteArray();
        // The result can be longer than n: toByteArray adds a sign byte, so 2^255 with n = 32
        // gives 33 bytes.
        if (tmp.length >= n) {
        	return tmp;
        }
        
        byte[] val = new byte[n];
        Arrays.fill(val, (byte)0x00);
        
        // Pads zeros on the left so the value keeps its right alignment.
        System.arraycopy(tmp, 0, val, n - tmp.length, tmp.length);

        return val;       
    }
	
	/**
	 * 增加一个0字节
	 * @param val	原数据
	 * @return		新数据
	 */
	public static  byte[] addZero(byte[] val) {
		byte[] tmp = new byte[val.length + 1];
		tmp[0] = 0;		
		System.arraycopy(val, 0, tmp, 1, val.length);		
        return tmp;       
    }
	
	/**
	 * 去掉前面的0字节
	 * @param val	原数据
	 * @return		新数据
	 */
	public static  byte[] delZero(byte[] val) {
		int i = 0;
		for(i = 0; i < val.length; i++) {
			if(val[i] != 0) {
				break;
			}
		}
		// Empty or all-zero input gives null, not an empty array.
		if(i == val.length) {
			return null;
		}
		
		byte[] tmp = new byte[val.length - i];
		System.arraycopy(val, i, tmp, 0, tmp.length);
        return tmp;       
    }
	
	/**
	 * 将数据前面填充num，使其达到len长度
	 * @param val	填充数据
	 * @param num	填充字节的值
	 * @return		填充后的数据
	 */
	public static  byte[] padd(byte[] val, int num, int len) {
		// A longer input is returned as the same array; an input of exactly len bytes gets a new
		// copy.
		if(val.length > len) {
			return val;
		}
		
		byte[] tmp = new byte[len];
		// num is cut to its low byte.
		Arrays.fill(tmp, (byte)num);     
		System.arraycopy(val, 0, tmp, len - val.length, val.length);
		
        return tmp;       
    }
}
