package com.pelteria.crypto.params;

import org.bouncycastle.crypto.KeyGenerationParameters;

import java.security.SecureRandom;

/**
 * SM2 密钥生成参数. strength 小于 65536 为位宽, 否则 strength >> 16 为设备密钥索引
 */
public class SM2KeyGenerationParameters extends KeyGenerationParameters {

	public SM2KeyGenerationParameters(SecureRandom random, int strength) {
		super(random, strength);
	}
}
