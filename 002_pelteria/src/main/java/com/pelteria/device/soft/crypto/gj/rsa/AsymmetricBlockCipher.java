/*
 * Declares a block-oriented asymmetric cipher. init sets the direction and the key parameters.
 * processBlock then turns one input block into a new output array, with block sizes given by
 * getInputBlockSize and getOutputBlockSize.
 */
package com.pelteria.device.soft.crypto.gj.rsa;

import com.pelteria.device.soft.crypto.gj.CipherParameters;

public interface AsymmetricBlockCipher
{
   
    public void init(
        boolean                 forEncryption,
        CipherParameters     param);

   
    public int getInputBlockSize();

   
    public int getOutputBlockSize();

   
    public byte[] processBlock(
        byte[]    in,
        int        inOff,
        int        len) throws InvalidCipherTextException;
}
