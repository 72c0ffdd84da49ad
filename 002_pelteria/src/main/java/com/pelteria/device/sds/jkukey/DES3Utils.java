/*
 * Encrypts and decrypts with two-key triple DES using the Bouncy Castle DESede engine, one 8-byte
 * block at a time with no chaining. Both methods first check for a 16-byte key and data that is a
 * whole number of blocks.
 */
package com.pelteria.device.sds.jkukey;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.params.KeyParameter;

public class DES3Utils {
	public static byte[] encrypt(byte[] key, byte[] dat) {
		if (key == null)
			throw new RuntimeException("密钥参数为空");
		if (key.length != 16)
			throw new RuntimeException("密钥长度("+key.length+")非法");
		if (dat == null)
			throw new RuntimeException("明文参数为空");
		if (dat.length % 8 != 0)
			throw new RuntimeException("明文长度("+dat.length+")不是分组长度整数倍");
		
		byte[] out = new byte[dat.length];
		try {
			// Expands the 16-byte key K1|K2 to 24 bytes K1|K2|K1, so the engine runs with the
			// first key reused as its third.
			byte[] k = new byte[24];
			System.arraycopy(key, 0, k, 0, 16);
			System.arraycopy(key, 0, k, 16, 8);
			key = k;
			
			BlockCipher c = null;
			c = new DESedeEngine();
			c.init(true, new KeyParameter(key));
			// Each block is processed on its own, so 24 bytes take three calls and equal plaintext
			// blocks give equal ciphertext blocks.
			for (int i = 0; i < out.length; i += 8)
				c.processBlock(dat, i, out, i);
			return out;
		} catch (Exception e) {
		    
		}
		return out;
	}

	/**
	 * Mirrors encrypt with the engine set for decryption. A null or non-16-byte key, or input that
	 * is not block-aligned, throws RuntimeException before any work is done.
	 */
	public static byte[] decrypt(byte[] key, byte[] dat) {
		if (key == null)
			throw new RuntimeException("密钥参数为空");
		if (key.length != 16)
			throw new RuntimeException("密钥长度("+key.length+")非法");
		if (dat == null)
			throw new RuntimeException("密文参数为空");
		if (dat.length % 8 != 0)
			throw new RuntimeException("密文长度("+dat.length+")不是分组长度整数倍");
		
		byte[] out = new byte[dat.length];
		
		try {
			byte[] k = new byte[24];
			System.arraycopy(key, 0, k, 0, 16);
			System.arraycopy(key, 0, k, 16, 8);
			key = k;
			
			BlockCipher c = null;
			c = new DESedeEngine();
			c.init(false, new KeyParameter(key));
			for (int i = 0; i < out.length; i += 8)
				c.processBlock(dat, i, out, i);
			return out;
		} catch (Exception e) {
		    
		}
		return out;
	}
}
