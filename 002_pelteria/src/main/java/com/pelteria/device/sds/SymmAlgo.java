/*
 * Splits a combined symmetric algorithm identifier into an algorithm part and a mode part, names
 * each and sets the block length. Any value it does not list raises a CryptoException.
 * CryptoDevice builds one per symmetric call to get the block length for its IV and input checks.
 */
package com.pelteria.device.sds;

import com.pelteria.device.bean.GlobalData;
import com.pelteria.device.crypto.CryptoException;

public class SymmAlgo extends GlobalData
{
	/**
	 * Defaults to 16 bytes; the switch lowers it to 8 for DES, 3DES and SM7.
	 */
	private int blockLen = 16;
	private int algo;
	private int mode;
	private String modeName;
	private String algoName;
	
	public SymmAlgo(int algId)
		throws CryptoException
	{
		//高字节为算法
		this.algo = algId & SYM_ALG_MASK;
		switch (algo)
		{
			case SGD_SM1:
				algoName = "SM1";
				break;
			case SGD_SM4:
				algoName = "SM4";
				break;
			case SGD_SSF33:
				algoName = "SSF33";
				break;
			case SGD_DES:
				algoName = "DES";
				blockLen = 8;
				break;
			case SGD_3DES:
				algoName = "3DES";
				blockLen = 8;
				break;
			case SGD_AES:
				algoName = "AES";
				break;
			case SGD_SM7:
				algoName = "SM7";
				blockLen = 8;
				break;
			default:
				// Both rejections report the full algId in hex, not just the masked part.
				throw new CryptoException("不支持的算法类型( 0x" 
						+ Integer.toHexString(algId) + " )");
		}
		
		//低字节为模式
		this.mode = algId & MODE_MASK;
		switch (mode)
		{
			case MODE_ECB:
				modeName = "ECB";
				break;
			case MODE_CBC:
				modeName = "CBC";
				break;
			case MODE_CFB:
				modeName = "CFB";
				break;
			case MODE_OFB:
				modeName = "OFB";
				break;
			default:
				throw new CryptoException("不支持的算法类型( 0x" 
						+ Integer.toHexString(algId) + " )");
		}
	}
	
	/**
	 * Returns a new zero-filled array one block long.
	 */
	protected byte[] newIV()
	{
		return new byte[blockLen];
	}
	
	public int getBlockLen()
	{
		return blockLen;
	}
	
	public int getAlgo()
	{
		return algo;
	}
	
	public int getMode()
	{
		return mode;
	}
	
	public String getModeName()
	{
		return modeName;
	}
	
	public String getAlgoName()
	{
		return algoName;
	}
}
