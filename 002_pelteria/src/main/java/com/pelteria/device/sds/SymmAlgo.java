package com.pelteria.device.sds;

import com.pelteria.device.bean.GlobalData;
import com.pelteria.device.crypto.CryptoException;

public class SymmAlgo extends GlobalData
{
	private int blockLen = 16;
	private int algo;
	private int mode;
	private String modeName;
	private String algoName;
	
	public SymmAlgo(int algId)
		throws CryptoException
	{
		//高字节为算法
		this.algo = algId & 0xff00;
		switch (algo)
		{
			case 256:
				algoName = "SM1";
				break;
			case 1024:
				algoName = "SM4";
				break;
			case 512:
				algoName = "SSF33";
				break;
			case 16384:
				algoName = "DES";
				blockLen = 8;
				break;
			case 4096:
				algoName = "3DES";
				blockLen = 8;
				break;
			case 8192:
				algoName = "AES";
				break;
			case 32768:
				algoName = "SM7";
				blockLen = 8;
				break;
			default:
				throw new CryptoException("不支持的算法类型( 0x" 
						+ Integer.toHexString(algId) + " )");
		}
		
		//低字节为模式
		this.mode = algId & 0xff;
		switch (mode)
		{
			case 1:
				modeName = "ECB";
				break;
			case 2:
				modeName = "CBC";
				break;
			case 4:
				modeName = "CFB";
				break;
			case 8:
				modeName = "OFB";
				break;
			default:
				throw new CryptoException("不支持的算法类型( 0x" 
						+ Integer.toHexString(algId) + " )");
		}
	}
	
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
