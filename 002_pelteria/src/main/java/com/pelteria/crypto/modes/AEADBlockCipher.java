/*
 * Defines an authenticated block-cipher mode. init fixes the direction and the parameters.
 * processByte and processBytes feed in data, write any output at outOff and return the number of
 * bytes written. doFinal completes the operation, after which getMac returns the computed MAC.
 */
package com.pelteria.crypto.modes;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.DataLengthException;
import org.bouncycastle.crypto.InvalidCipherTextException;

public interface AEADBlockCipher {
	public void init(boolean forEncryption, CipherParameters params) throws IllegalArgumentException;

	public String getAlgorithmName();

	public BlockCipher getUnderlyingCipher();

	public int processByte(byte b, byte[] out, int outOff) throws DataLengthException;

	public int processBytes(byte[] in, int inOff, int len, byte[] out, int outOff) throws DataLengthException;

	public int doFinal(byte[] out, int outOff) throws IllegalStateException, InvalidCipherTextException;

	public byte[] getMac();

	public int getUpdateOutputSize(int len);

	public int getOutputSize(int len);

	public void reset();
}
