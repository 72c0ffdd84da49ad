package com.pelteria.crypto.paddings;

import org.bouncycastle.crypto.InvalidCipherTextException;

import java.security.SecureRandom;

/**
 * Block cipher padders are expected to conform to this interface
 */
public interface BlockCipherPadding {
	public void init(SecureRandom random) throws IllegalArgumentException;

	public String getPaddingName();

	/**
	 * Pads in from inOff to the end of the array and returns the number of bytes added.
	 */
	public int addPadding(byte[] in, int inOff);

	/**
	 * Returns the padding length in the final block and throws when the padding is malformed.
	 */
	public int padCount(byte[] in) throws InvalidCipherTextException;
}
