/*
 * Generates symmetric keys as ExtSecretKeySpec values. The key size packs two fields: the low 16
 * bits give the key length in bits, and the high 16 bits give an internal key index. A nonzero
 * index yields an all-zero byte array carrying that index instead of random key bytes. If no
 * SecureRandom was supplied, one is chosen on the first generateKey.
 */
package com.pelteria.jce.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Random;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

/**
 * It implements a JCE KeyGenerator.
 */
public class ExtJCEKeyGenerator extends KeyGeneratorSpi {
	
	public static class AES extends ExtJCEKeyGenerator {

		public AES() {
			super("AES", 128);
		}
	}

	public static class DES extends ExtJCEKeyGenerator {
		public DES() {
			super("DES", 64);
		}
	}

	public static class SM4 extends ExtJCEKeyGenerator {
		public SM4() {
			super("SM4", 128);
		}
	}

	public static class SSF33 extends ExtJCEKeyGenerator {
		public SSF33() {
			super("SSF33", 128);
		}
	}

	public static class DESede extends ExtJCEKeyGenerator {
		public DESede() {
			// A default of 128 bits gives a 16-byte key.
			super("DESede", 128);
		}
	}

	protected String algName;
	protected int keysize;
	protected int defaultKeySize;
	protected Random rnd;
	protected boolean uninitialised = true;

	protected ExtJCEKeyGenerator(String algName, int defaultKeySize) {
		this.algName = algName;
		this.defaultKeySize = defaultKeySize;
		this.keysize = defaultKeySize;
	}

	/**
	 * The parameter spec is ignored; only a non-null random is stored.
	 */
	protected void engineInit(
			AlgorithmParameterSpec params,
			SecureRandom random)
					throws InvalidAlgorithmParameterException {
		if (random != null) {
			rnd = random;
			uninitialised = false;
		}
	}

	protected void engineInit(SecureRandom random) {
		if (random != null) {
			rnd = random;
			uninitialised = false;
		}
	}

	/**
	 * The size is stored as given, including any index in the high 16 bits.
	 */
	protected void engineInit(int keySize, SecureRandom random) {
		keysize = keySize;
		if (random != null) {
			rnd = random;
			uninitialised = false;
		}
	}

	protected SecretKey engineGenerateKey() {
		if (uninitialised) {
			try {
				// A provider-specific "RND" generator is tried first, and the default SecureRandom
				// is used if that lookup fails.
				rnd = SecureRandom.getInstance("RND", "JKunitrustJCE");
			} catch (Exception e) {
				rnd = new SecureRandom();
			}
			uninitialised = false;
		}
		byte[] key = new byte[(keysize & 0xFFFF)/8]; // 高16位是内部密钥索引
		
		// Example: keysize (3 << 16) | 128 gives a 16-byte key with index 3, left as zeros; plain
		// 128 gives index 0 and random bytes.
		int keyIndex = keysize>>>16;
		if (keyIndex==0){ //如果是内部密钥则不产生随机密钥值
			rnd.nextBytes(key);
		}
		return new ExtSecretKeySpec(keyIndex,key, this.algName);
	}

	public static class SM7 extends ExtJCEKeyGenerator {
		public SM7() {
			super("SM7", 128);
		}
	}

	public static class SM1 extends ExtJCEKeyGenerator {
		public SM1() {
			super("SM1", 128);
		}
	}

}
