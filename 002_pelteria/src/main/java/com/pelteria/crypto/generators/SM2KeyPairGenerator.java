/*
 * Produces SM2 key pairs from the device crypto interface returned by SDSFactory. It wraps the
 * point coordinates and the private scalar in SM2 parameter objects that carry a key index and a
 * bit length. init must be called first to store the SM2KeyGenerationParameters whose strength is
 * read. A strength of 65536 or more names an existing device key by the index in its upper 16
 * bits, and only that key's public point is fetched. A smaller strength generates a new pair and
 * tags both halves with index 0.
 */
package com.pelteria.crypto.generators;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.AsymmetricCipherKeyPairGenerator;
import org.bouncycastle.crypto.KeyGenerationParameters;
import org.bouncycastle.crypto.RuntimeCryptoException;
import com.pelteria.crypto.params.SM2KeyGenerationParameters;
import com.pelteria.crypto.params.SM2PrivateKeyParameters;
import com.pelteria.crypto.params.SM2PublicKeyParameters;
import com.pelteria.device.SDSFactory;
import com.pelteria.device.bean.SM2refKeyPair;
import com.pelteria.device.bean.SM2refPrivateKey;
import com.pelteria.device.bean.SM2refPublicKey;
import com.pelteria.device.crypto.ISDSCrypto;

import java.math.BigInteger;

public class SM2KeyPairGenerator
    implements AsymmetricCipherKeyPairGenerator
{
	/**
	 * Null until init runs, and generateKeyPair dereferences it immediately.
	 */
	private SM2KeyGenerationParameters param;

    @Override
    public AsymmetricCipherKeyPair generateKeyPair() {
		int strength = this.param.getStrength();

		ISDSCrypto crypto = null;
		try {
			crypto = SDSFactory.getInstance();
		} catch (Exception e) {
			throw new RuntimeCryptoException(e.getMessage());
		}

		if (strength >= 65536) {
			int keyIndex = strength >> 16;

			int bits;
			BigInteger x = null;
			BigInteger y = null;

			try {
				SM2refPublicKey refPublicKey = crypto.getSM2PublicKey(keyIndex);
				bits = refPublicKey.getBits(); 				// 模长比特数
				x = new BigInteger(1, refPublicKey.getX());	// 公钥X坐标
				y = new BigInteger(1, refPublicKey.getY());	// 公钥Y坐标
			} catch (Exception ex) {
				throw new RuntimeCryptoException(ex.getMessage());
			}

			// The private scalar is set to the key index, so the private parameters refer to the
			// device key. For example, strength 131072 gives d = 2.
			BigInteger d = BigInteger.valueOf(keyIndex);
			return new AsymmetricCipherKeyPair(new SM2PublicKeyParameters(keyIndex, bits, x, y), new SM2PrivateKeyParameters(keyIndex, bits, d));
		} else {
			SM2refKeyPair keyPair = null;
			try {
				keyPair = crypto.generateSM2KeyPair(strength);
			}catch (Exception ex) {
				throw new RuntimeCryptoException(ex.getMessage());
			}

			BigInteger d = null;
			BigInteger x = null;
			BigInteger y = null;

			SM2refPrivateKey refPrivateKey = keyPair.getPrivateKey();
			// Unsigned conversion (signum 1) keeps d and both coordinates non-negative, whatever
			// the top bit of the device bytes.
			d = new BigInteger(1, refPrivateKey.getD());

			SM2refPublicKey refPublicKey = keyPair.getPublicKey();
			x = new BigInteger(1, refPublicKey.getX());
			y = new BigInteger(1, refPublicKey.getY());
			int bits = refPublicKey.getBits();

			// Index 0 marks a key whose values are all held in memory. The private half is built
			// without x and y, so its getX and getY return null.
			return new AsymmetricCipherKeyPair(new SM2PublicKeyParameters(0, bits, x, y), new SM2PrivateKeyParameters(0, bits, d));
		}
	}

    @Override
    public void init(
        KeyGenerationParameters    param)
    {
    	// Unlike the RSA generator, there is no super.init call. A parameter object of any other
    	// type throws ClassCastException here.
    	this.param=  (SM2KeyGenerationParameters)param;
    }
}
