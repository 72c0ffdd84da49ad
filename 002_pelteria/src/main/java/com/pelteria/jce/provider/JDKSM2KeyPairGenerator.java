/*
 * Builds SM2 key pairs for the JCA KeyPairGenerator API. initialize stores the strength and the
 * random source, and each generateKeyPair call runs a new SM2KeyPairGenerator engine with them,
 * then wraps its public and private parameters as JCE key objects.
 */
package com.pelteria.jce.provider;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import com.pelteria.crypto.generators.SM2KeyPairGenerator;
import com.pelteria.crypto.params.SM2KeyGenerationParameters;
import com.pelteria.crypto.params.SM2PrivateKeyParameters;
import com.pelteria.crypto.params.SM2PublicKeyParameters;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;

/**
 * SM2 密钥对生成 (SM2KeyPairGenerator, 由设备产生). strength 小于 65536 为位宽 (默认 256),
 * 否则 strength >> 16 为设备内部密钥索引.
 */
public class JDKSM2KeyPairGenerator extends KeyPairGenerator {

	private int strength = 256;
	private SecureRandom random;

	public JDKSM2KeyPairGenerator() {
		super("SM2");
	}

	public void initialize(int strength, SecureRandom random) {
		this.strength = strength;
		this.random = random;
	}

	public KeyPair generateKeyPair() {
		SM2KeyPairGenerator engine = new SM2KeyPairGenerator();
		engine.init(new SM2KeyGenerationParameters(random, strength));
		AsymmetricCipherKeyPair pair = engine.generateKeyPair();
		SM2PublicKeyParameters pub = (SM2PublicKeyParameters) pair.getPublic();
		// The public parameters are handed to the private key as well, because
		// JDKSM2Signature.engineInitSign rejects a private key whose getX() is null: Z is computed
		// from the public point.
		return new KeyPair(new JCESM2PublicKey(pub), new JCESM2PrivateKey((SM2PrivateKeyParameters) pair.getPrivate(), pub));
	}
}
