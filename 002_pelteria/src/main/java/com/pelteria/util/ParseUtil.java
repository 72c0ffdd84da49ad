/*
 * Splits the first 12 bytes of a response into three little-endian ints. For example, bytes 0C 00
 * 00 00 give 12, and input shorter than 12 bytes yields null.
 */
package com.pelteria.util;

public class ParseUtil
{
	
	/**
	 * 解析消息中包头包体数据长度
	 * @param bytes
	 * @return
	 */
	public static int[] parseResponseHeader(byte[] bytes)
	{
		if(bytes.length < 12){
			return null;
		}
		
		int[] nums = new int[3];
		byte[] temp = new byte[4];
		for(int j = 0, index = 0;j < 3; j++)
		{
			for(int i = 0; i < 4; i++)
			{
				temp[i]  = bytes[index++];
			}
			nums[j] = ConvertUtil.ByteToInt(temp);
		}
		
		return nums;
	}
}
