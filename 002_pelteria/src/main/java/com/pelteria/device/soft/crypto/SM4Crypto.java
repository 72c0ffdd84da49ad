/*
 * Encrypts and decrypts whole 16-byte blocks with SM4 under a 16-byte key, and checks the mode,
 * key, data and IV before any block is processed. Each block goes through processBlock. Only CBC
 * chains blocks, using a private XOR helper that overwrites its first argument.
 */
package com.pelteria.device.soft.crypto;

import com.pelteria.device.soft.sm4.SM4;

public class SM4Crypto extends SymmCrypto {
	
	/**
	 * SM4 基本加密运算，接受反馈模式 0~3：
	 * <p>&nbsp;0(ECB模式加密)
	 * <p>&nbsp;1(CBC模式加密)
	 * <p>&nbsp;其余模式按ECB方式逐块加密
	 * 
	 * @param mode 反馈模式
	 * @param key 密钥数据，16个字节
	 * @param iv 初始化向量，若模式不为ECB，则长度必须为16个字节；若模式为ECB，则可传入NULL
	 * @param plain 明文数据，长度必须为16字节整数倍
	 * @return 加密后的数据 
	 * @throws ParameterException 参数检查出错时抛出
	 */
	@Override
	public byte[] encrypt(int mode, byte[] key, byte[] iv, byte[] plain) throws ParameterException 
	{
		if (mode != ECB && mode != CBC && mode != CFB && mode != OFB)
		{
			throw new ParameterException("不支持的反馈(" + mode + ")");
		}
		
		if (key == null)
		{
			throw new ParameterException("密钥参数为空");
		}
		
		if (key.length != 16)
		{
			throw new ParameterException("密钥长度(" + key.length + ")非法");
		}
		
		if (plain == null)
		{
			throw new ParameterException("明文参数为空");
		}
		
		// Nothing is padded here. A 20-byte input fails because 20 % 16 = 4, while an empty array
		// passes and returns an empty array.
		if (plain.length % 16 != 0)
		{
			throw new ParameterException("明文长度(" + plain.length + ")不是分组长度整数倍");
		}
		
		// Every mode except ECB needs a 16-byte IV here, but only the CBC path below reads it.
		if (mode != ECB)
		{
			if (iv == null) 
			{
				throw new ParameterException("初始化向量参数为空");
			}
			
			if (iv.length != 16)
			{
				throw new ParameterException("初始化向量长度(" + iv.length + ")非法");
			}
		}

		SM4 engine = new SM4();
		byte[] in;
		byte[] nextIV = null;// 用于CBC-XOR
		byte[] out = new byte[plain.length];
		
		if (mode == CBC) 
		{
			nextIV = iv.clone();
		}
		
		in = new byte[16];
		// Each pass handles one block at offset i. For example, 48 bytes make three passes with i
		// = 0, 16 and 32, and each result is written to out at the same offset.
		for (int i = 0; i < plain.length; i = i + 16) 
		{
			System.arraycopy(plain, i, in, 0, 16);

			if (mode == CBC) 
			{
				// 异或并加密
				in = XOR(in, nextIV);
			}

			in = engine.processBlock(true, key, in);

			// The ciphertext block just produced is XORed into the next plaintext block. The first
			// block uses the IV instead.
			if (mode == CBC) 
			{
				nextIV = in.clone();
			}

			System.arraycopy(in, 0, out, i, 16);
		}

		return out;
	}
	
	/**
	 * XORs y into x in place and returns x, so x's old contents are lost. y must be at least as
	 * long as x.
	 */
	private byte[] XOR(byte[] x, byte[] y) 
	{
		for (int i = 0; i < x.length; i++) 
		{
			x[i] = (byte) (x[i] ^ y[i]);
		}
		return x;
	}

	/**
	 * SM4 基本解密运算，接受反馈模式 0~3：
	 * <p>&nbsp;0(ECB模式解密)
	 * <p>&nbsp;1(CBC模式解密)
	 * <p>&nbsp;其余模式按ECB方式逐块解密
	 * 
	 * @param mode 反馈模式
	 * @param key 密钥数据，16个字节
	 * @param iv 初始化向量，若模式不为ECB，则长度必须为16个字节；若模式为ECB，则可传入NULL
	 * @param cipher 密文数据，长度必须为16字节整数倍
	 * @return 解密后的数据 
	 * @throws ParameterException 参数检查出错时抛出
	 */
	@Override
	public byte[] decrypt(int mode, byte[] key, byte[] iv, byte[] cipher) throws ParameterException 
	{
		if (mode != ECB && mode != CBC && mode != CFB && mode != OFB)
		{
			throw new ParameterException("不支持的反馈(" + mode + ")");
		}
		
		if (key == null)
		{
			throw new ParameterException("密钥参数为空");
		}
		
		if (key.length != 16)
		{
			throw new ParameterException("密钥长度(" + key.length + ")非法");
		}
		
		if (cipher == null)
		{
			throw new ParameterException("密文参数为空");
		}
		
		// An empty cipher passes and yields an empty result. 33 bytes fails because 33 % 16 = 1.
		if (cipher.length % 16 != 0)
		{
			throw new ParameterException("密文长度(" + cipher.length + ")不是分组长度整数倍");
		}
		
		if (mode != ECB)
		{
			if (iv == null) 
			{
				throw new ParameterException("初始化向量参数为空");
			}
			
			if (iv.length != 16)
			{
				throw new ParameterException("初始化向量长度(" + iv.length + ")非法");
			}
		}
		
		SM4 engine = new SM4();
		byte[] in;
		byte[] nextIV = null;
		byte[] out = new byte[cipher.length];
		
		if (mode == CBC) 
		{
			// A copy, because the loop below writes into nextIV and would otherwise change the
			// caller's IV.
			nextIV = iv.clone();
		}
		
		in = new byte[16];
		// For CBC, plaintext block k is the decryption of ciphertext block k XORed with ciphertext
		// block k-1, and block 0 uses the IV.
		for (int i = 0; i < cipher.length; i = i + 16) 
		{
			// in is refilled from the cipher before decryption, so the copy of this block into
			// nextIV still reads the untouched ciphertext.
			System.arraycopy(cipher, i, in, 0, 16);

			in = engine.processBlock(false, key, in);
			//解密时先解密再异或，与加密顺序相反
			if (mode == CBC) 
			{
				in = XOR(in, nextIV);
				System.arraycopy(cipher, i, nextIV, 0, 16);//下一块异或时使用本块密文
			}

			System.arraycopy(in, 0, out, i, 16);
		}

		return out;
	}
}
