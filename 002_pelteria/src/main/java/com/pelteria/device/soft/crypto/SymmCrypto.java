/*
 * Encrypts and decrypts byte arrays of whole cipher blocks with DES, triple DES or AES, using
 * BouncyCastle engines. A caller gets an instance from getInstance with an algorithm code, then
 * calls encrypt or decrypt with a mode code, key, IV and data. The DES, triple DES and AES
 * subclasses each check their arguments in a fixed order and build a new engine wrapped in the
 * chosen mode. They then call processBlock once per block into an output array of the same length.
 * No fields hold state between calls, so one instance can serve different keys and modes.
 */
package com.pelteria.device.soft.crypto;

import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.modes.CFBBlockCipher;
import org.bouncycastle.crypto.engines.DESEngine;
import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.modes.OFBBlockCipher;
import org.bouncycastle.crypto.params.ParametersWithIV;

/**
 * 对称加解密
 */

public class SymmCrypto
{

	/**
	 * Mode codes passed as the first argument of encrypt and decrypt; any other value is rejected
	 * with ParameterException before the key is looked at.
	 */
	public static final int ECB = 0;
	public static final int CBC = 1;
	public static final int CFB = 2;
	public static final int OFB = 3;

	/**
	 * Algorithm codes accepted by getInstance; they start at 10, so they never overlap the mode
	 * codes 0 to 3.
	 */
	public static final int DES = 10;

	public static final int DES3 = 11;

	public static final int AES = 12;

	public static final int SM4 = 13;

	/**
	 * Maps an algorithm code to a newly built subclass instance on every call. An unknown code,
	 * such as 0 or 14, throws ParameterException with the code in the message, so the method never
	 * returns null.
	 */
	public static SymmCrypto getInstance(int algo) throws ParameterException
	{
		SymmCrypto crypto = null;
		switch (algo)
		{
		case DES:
			crypto = new DESCrypto();
			break;
		case DES3:
			crypto = new DES3Crypto();
			break;
		case AES:
			crypto = new AESCrypto();
			break;
		case SM4:
			crypto = new SM4Crypto();
			break;
		default:
			throw new ParameterException("算法不支持(" + algo + ")");
		}
		return crypto;
	}

	/**
	 * The base version returns null for every input; the DES, triple DES and AES subclasses
	 * override it.
	 */
	public byte[] encrypt(int mode, byte[] key, byte[] iv, byte[] plain) throws ParameterException
	{
		return null;
	}

	/**
	 * Like encrypt, the base version returns null without checking its arguments.
	 */
	public byte[] decrypt(int mode, byte[] key, byte[] iv, byte[] encrypted) throws ParameterException
	{
		return null;
	}

	/**
	 * 单重des
	 */
	static class DESCrypto extends SymmCrypto
	{
		/**
		 * Encrypts data whose length is a multiple of the 8-byte DES block and adds no padding, so
		 * the output is exactly as long as the input.
		 */
		@Override
		public byte[] encrypt(int mode, byte[] key, byte[] iv, byte[] plain) throws ParameterException
		{
			// Checks run in order: mode, key present, key length, plaintext present, plaintext
			// length, then IV. The first rule that fails decides which exception the caller sees.
			if (mode != ECB && mode != CBC && mode != CFB && mode != OFB)
				throw new ParameterException("不支持的反馈(" + mode + ")");
			if (key == null)
				throw new ParameterException("密钥参数为空");
			if (key.length != 8)
				throw new ParameterException("密钥长度(" + key.length + ")非法");
			if (plain == null)
				throw new ParameterException("明文参数为空");
			if (plain.length % 8 != 0)
				throw new ParameterException("明文长度(" + plain.length + ")不是分组长度整数倍");
			// ECB takes no IV, so iv may be null there and is ignored; every other mode needs an
			// IV of exactly one block.
			if (mode != ECB)
			{
				if (iv == null)
					throw new ParameterException("初始化向量参数为空");
				if (iv.length != 8)
					throw new ParameterException("初始化向量长度(" + iv.length + ")非法");
			}
			// An empty plaintext passes the length check (0 % 8 == 0) and gives back an empty
			// array, since the loop below never runs.
			byte[] output = new byte[plain.length];
			try
			{
				BlockCipher c = null;
				// A new cipher is built and initialised with the key (and IV) on each call, so no
				// chaining state carries over from an earlier call.
				if (mode == ECB)
				{
					c = new DESEngine();
					c.init(true, new KeyParameter(key));
				}
				else if (mode == CBC)
				{
					c = new CBCBlockCipher(new DESEngine());
					c.init(true, new ParametersWithIV(new KeyParameter(key), iv));
				}
				else if (mode == CFB)
				{
					// A feedback size of 64 bits equals the DES block size, so processBlock
					// handles a full 8 bytes per call in CFB and OFB, as it does in ECB and CBC.
					c = new CFBBlockCipher(new DESEngine(), 64);
					c.init(true, new ParametersWithIV(new KeyParameter(key), iv));
				}
				else if (mode == OFB)
				{
					c = new OFBBlockCipher(new DESEngine(), 64);
					c.init(true, new ParametersWithIV(new KeyParameter(key), iv));
				}
				// Walks the input in 8-byte steps and writes to the same offset in output. For 24
				// bytes of plaintext, processBlock runs at offsets 0, 8 and 16, and the mode
				// wrapper carries chaining state from one block to the next.
				for (int offset = 0; offset < output.length; offset += 8)
				{
					c.processBlock(plain, offset, output, offset);
				}
			}
			catch (Exception e)
			{
			}
			return output;
		}

		/**
		 * Mirrors encrypt with the cipher set for decryption. The mode, key and IV must match
		 * those used to encrypt for the plaintext to come back.
		 */
		@Override
		public byte[] decrypt(int mode, byte[] key, byte[] iv, byte[] encrypted) throws ParameterException
		{
			if (mode != ECB && mode != CBC && mode != CFB && mode != OFB)
				throw new ParameterException("不支持的反馈(" + mode + ")");
			if (key == null)
				throw new ParameterException("密钥参数为空");
			if (key.length != 8)
				throw new ParameterException("密钥长度(" + key.length + ")非法");
			if (encrypted == null)
				throw new ParameterException("密文参数为空");
			if (encrypted.length % 8 != 0)
				throw new ParameterException("密文长度(" + encrypted.length + ")不是分组长度整数倍");
			if (mode != ECB)
			{
				if (iv == null)
					throw new ParameterException("初始化向量参数为空");
				if (iv.length != 8)
					throw new ParameterException("初始化向量长度(" + iv.length + ")非法");
			}
			// Output length always equals ciphertext length because no padding is stripped.
			byte[] output = new byte[encrypted.length];
			try
			{
				BlockCipher c = null;
				if (mode == ECB)
				{
					c = new DESEngine();
					c.init(false, new KeyParameter(key));
				}
				else if (mode == CBC)
				{
					c = new CBCBlockCipher(new DESEngine());
					c.init(false, new ParametersWithIV(new KeyParameter(key), iv));
				}
				else if (mode == CFB)
				{
					c = new CFBBlockCipher(new DESEngine(), 64);
					c.init(false, new ParametersWithIV(new KeyParameter(key), iv));
				}
				else if (mode == OFB)
				{
					c = new OFBBlockCipher(new DESEngine(), 64);
					c.init(false, new ParametersWithIV(new KeyParameter(key), iv));
				}
				// Ciphertext is read in the same 8-byte steps; an 8-byte input gives a single
				// processBlock call at offset 0.
				for (int offset = 0; offset < output.length; offset += 8)
				{
					c.processBlock(encrypted, offset, output, offset);
				}
			}
			catch (Exception e)
			{
			}
			return output;
		}
	}

	/**
	 * 3重des
	 */
	static class DES3Crypto extends SymmCrypto
	{
		/**
		 * Triple DES works on the same 8-byte blocks with the same 8-byte IV and mode handling as
		 * single DES, but takes a 16- or 24-byte key.
		 */
		@Override
		public byte[] encrypt(int mode, byte[] key, byte[] iv, byte[] plain) throws ParameterException
		{
			if (mode != ECB && mode != CBC && mode != CFB && mode != OFB)
				throw new ParameterException("不支持的反馈(" + mode + ")");
			if (key == null)
				throw new ParameterException("密钥参数为空");
			// Lengths such as 8 or 32 are rejected here, so a single DES key cannot be passed to
			// this class.
			if (key.length != 16 && key.length != 24)
				throw new ParameterException("密钥长度(" + key.length + ")非法");
			if (plain == null)
				throw new ParameterException("明文参数为空");
			if (plain.length % 8 != 0)
				throw new ParameterException("明文长度(" + plain.length + ")不是分组长度整数倍");
			if (mode != ECB)
			{
				if (iv == null)
					throw new ParameterException("初始化向量参数为空");
				if (iv.length != 8)
					throw new ParameterException("初始化向量长度(" + iv.length + ")非法");
			}
			byte[] output = new byte[plain.length];
			try
			{
				// A 16-byte key is widened to 24 bytes by copying its first 8 bytes to the end,
				// giving parts K1, K2, K1. For example, key bytes 0..15 become 0..15 followed by
				// 0..7. Only the local key variable is reassigned; the caller's array is not
				// written.
				if (key.length == 16)
				{
					byte[] buf = new byte[24];
					System.arraycopy(key, 0, buf, 0, 16);
					System.arraycopy(key, 0, buf, 16, 8);
					key = buf;
				}
				BlockCipher c = null;
				if (mode == ECB)
				{
					c = new DESedeEngine();
					c.init(true, new KeyParameter(key));
				}
				else if (mode == CBC)
				{
					c = new CBCBlockCipher(new DESedeEngine());
					c.init(true, new ParametersWithIV(new KeyParameter(key), iv));
				}
				else if (mode == CFB)
				{
					c = new CFBBlockCipher(new DESedeEngine(), 64);
					c.init(true, new ParametersWithIV(new KeyParameter(key), iv));
				}
				else if (mode == OFB)
				{
					c = new OFBBlockCipher(new DESedeEngine(), 64);
					c.init(true, new ParametersWithIV(new KeyParameter(key), iv));
				}
				for (int offset = 0; offset < output.length; offset += 8)
				{
					c.processBlock(plain, offset, output, offset);
				}
			}
			catch (Exception e)
			{
			}
			return output;
		}

		/**
		 * Decryption counterpart of triple DES encrypt, with the same argument checks on the
		 * ciphertext.
		 */
		@Override
		public byte[] decrypt(int mode, byte[] key, byte[] iv, byte[] encrypted) throws ParameterException
		{
			if (mode != ECB && mode != CBC && mode != CFB && mode != OFB)
				throw new ParameterException("不支持的反馈(" + mode + ")");
			if (key == null)
				throw new ParameterException("密钥参数为空");
			if (key.length != 16 && key.length != 24)
				throw new ParameterException("密钥长度(" + key.length + ")非法");
			if (encrypted == null)
				throw new ParameterException("密文参数为空");
			if (encrypted.length % 8 != 0)
				throw new ParameterException("密文长度(" + encrypted.length + ")不是分组长度整数倍");
			if (mode != ECB)
			{
				if (iv == null)
					throw new ParameterException("初始化向量参数为空");
				if (iv.length != 8)
					throw new ParameterException("初始化向量长度(" + iv.length + ")非法");
			}
			byte[] output = new byte[encrypted.length];
			try
			{
				// The same widening from 16 to 24 bytes as in encrypt, so a two-part key decrypts
				// what it encrypted.
				if (key.length == 16)
				{
					byte[] buf = new byte[24];
					System.arraycopy(key, 0, buf, 0, 16);
					System.arraycopy(key, 0, buf, 16, 8);
					key = buf;
				}
				BlockCipher c = null;
				if (mode == ECB)
				{
					c = new DESedeEngine();
					c.init(false, new KeyParameter(key));
				}
				else if (mode == CBC)
				{
					c = new CBCBlockCipher(new DESedeEngine());
					c.init(false, new ParametersWithIV(new KeyParameter(key), iv));
				}
				else if (mode == CFB)
				{
					c = new CFBBlockCipher(new DESedeEngine(), 64);
					c.init(false, new ParametersWithIV(new KeyParameter(key), iv));
				}
				else if (mode == OFB)
				{
					c = new OFBBlockCipher(new DESedeEngine(), 64);
					c.init(false, new ParametersWithIV(new KeyParameter(key), iv));
				}
				// Steps of 8 bytes, matching the triple DES block; a 16-byte ciphertext gives
				// calls at offsets 0 and 8.
				for (int offset = 0; offset < output.length; offset += 8)
				{
					c.processBlock(encrypted, offset, output, offset);
				}
			}
			catch (Exception e)
			{
			}
			return output;
		}
	}

	/**
	 * AES加解密
	 * 
	 */
	static class AESCrypto extends SymmCrypto
	{
		/**
		 * AES works on 16-byte blocks: keys of 16, 24 or 32 bytes, data in multiples of 16, and a
		 * 16-byte IV outside ECB.
		 */
		@Override
		public byte[] encrypt(int mode, byte[] key, byte[] iv, byte[] plain) throws ParameterException
		{
			if (mode != ECB && mode != CBC && mode != CFB && mode != OFB)
				throw new ParameterException("不支持的反馈(" + mode + ")");
			if (key == null)
				throw new ParameterException("密钥参数为空");
			if (key.length != 16 && key.length != 24 && key.length != 32)
				throw new ParameterException("密钥长度(" + key.length + ")非法");
			if (plain == null)
				throw new ParameterException("明文参数为空");
			// A 20-byte plaintext fails here since 20 % 16 is 4; callers must pad before calling.
			if (plain.length % 16 != 0)
				throw new ParameterException("明文长度(" + plain.length + ")不是分组长度整数倍");
			if (mode != ECB)
			{
				if (iv == null)
					throw new ParameterException("初始化向量参数为空");
				if (iv.length != 16)
					throw new ParameterException("初始化向量长度(" + iv.length + ")非法");
			}
			byte[] output = new byte[plain.length];
			try
			{
				BlockCipher c = null;
				if (mode == ECB)
				{
					c = new AESEngine();
					c.init(true, new KeyParameter(key));
				}
				else if (mode == CBC)
				{
					c = new CBCBlockCipher(new AESEngine());
					c.init(true, new ParametersWithIV(new KeyParameter(key), iv));
				}
				else if (mode == CFB)
				{
					// Feedback of 128 bits matches the AES block, so each processBlock call takes
					// 16 bytes in CFB and OFB.
					c = new CFBBlockCipher(new AESEngine(), 128);
					c.init(true, new ParametersWithIV(new KeyParameter(key), iv));
				}
				else if (mode == OFB)
				{
					c = new OFBBlockCipher(new AESEngine(), 128);
					c.init(true, new ParametersWithIV(new KeyParameter(key), iv));
				}
				// Steps of 16 bytes: a 32-byte plaintext gives two processBlock calls at offsets 0
				// and 16.
				for (int offset = 0; offset < output.length; offset += 16)
				{
					c.processBlock(plain, offset, output, offset);
				}
			}
			catch (Exception e)
			{
			}
			return output;
		}

		/**
		 * Decrypts with the same checks as AES encrypt, applied to the ciphertext, and with the
		 * cipher set for decryption.
		 */
		@Override
		public byte[] decrypt(int mode, byte[] key, byte[] iv, byte[] encrypted) throws ParameterException
		{
			if (mode != ECB && mode != CBC && mode != CFB && mode != OFB)
				throw new ParameterException("不支持的反馈(" + mode + ")");
			if (key == null)
				throw new ParameterException("密钥参数为空");
			if (key.length != 16 && key.length != 24 && key.length != 32)
				throw new ParameterException("密钥长度(" + key.length + ")非法");
			if (encrypted == null)
				throw new ParameterException("密文参数为空");
			if (encrypted.length % 16 != 0)
				throw new ParameterException("密文长度(" + encrypted.length + ")不是分组长度整数倍");
			if (mode != ECB)
			{
				if (iv == null)
					throw new ParameterException("初始化向量参数为空");
				if (iv.length != 16)
					throw new ParameterException("初始化向量长度(" + iv.length + ")非法");
			}
			// As with the DES classes, output length always equals ciphertext length and no
			// padding is removed.
			byte[] output = new byte[encrypted.length];
			try
			{
				BlockCipher c = null;
				if (mode == ECB)
				{
					c = new AESEngine();
					c.init(false, new KeyParameter(key));
				}
				else if (mode == CBC)
				{
					c = new CBCBlockCipher(new AESEngine());
					c.init(false, new ParametersWithIV(new KeyParameter(key), iv));
				}
				else if (mode == CFB)
				{
					c = new CFBBlockCipher(new AESEngine(), 128);
					c.init(false, new ParametersWithIV(new KeyParameter(key), iv));
				}
				else if (mode == OFB)
				{
					c = new OFBBlockCipher(new AESEngine(), 128);
					c.init(false, new ParametersWithIV(new KeyParameter(key), iv));
				}
				// Walks the ciphertext in 16-byte steps, writing each plaintext block at the
				// offset it was read from.
				for (int offset = 0; offset < output.length; offset += 16)
				{
					c.processBlock(encrypted, offset, output, offset);
				}
			}
			catch (Exception e)
			{
			}
			return output;
		}
	}
}
