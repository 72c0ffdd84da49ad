/*
 * Extends the Bouncy Castle RSA key parameters with an integer key index; the RSA generator uses
 * it to name a device-held key, with 0 meaning none.
 */
package com.pelteria.crypto.params;

import org.bouncycastle.crypto.params.RSAKeyParameters;

import java.math.BigInteger;

public class ExtRSAKeyParameters extends RSAKeyParameters implements
		ExtRSAKeyParams {

	@Override
	public int getKeyIndex() {
		return this.keyIndex;
	}

	/**
	 * The index stays mutable after construction, unlike the modulus and exponent.
	 */
	public void setKeyIndex(int keyIndex) {
		this.keyIndex = keyIndex;
	}

	public ExtRSAKeyParameters(boolean isPrivateKey, BigInteger modulus, BigInteger exponent) {
		// A key built without an index gets index 0.
		this(0, isPrivateKey, modulus, exponent);
	}

	public ExtRSAKeyParameters(int keyIndex, boolean isPrivateKey, BigInteger modulus, BigInteger exponent) {
		super(isPrivateKey, modulus, exponent);
		this.keyIndex = keyIndex;
	}

	public ExtRSAKeyParameters(int keyIndex, boolean isPrivateKey, RSAKeyParameters pub) {
		// Copies the modulus and exponent from pub, but takes the private flag from the argument
		// rather than from pub.
		this(keyIndex, isPrivateKey, pub.getModulus(), pub.getExponent());
	}

	private int keyIndex;
}
