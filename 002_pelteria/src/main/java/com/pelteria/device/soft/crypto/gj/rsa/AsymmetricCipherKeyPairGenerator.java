package com.pelteria.device.soft.crypto.gj.rsa;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.KeyGenerationParameters;

/**
 * init must be given KeyGenerationParameters before generateKeyPair is called.
 */
public interface AsymmetricCipherKeyPairGenerator
{
    /**
     * initialise the key pair generator.
     *
     * @param params the parameters the key pair is to be initialised with.
     */
    public void init(KeyGenerationParameters params);

    /**
     * return an AsymmetricCipherKeyPair containing the generated keys.
     *
     * @return an AsymmetricCipherKeyPair containing the generated keys.
     */
    public AsymmetricCipherKeyPair generateKeyPair();
}
