/*
 * SM2 private key parameters holding the scalar d, a key index and the bit length, and optionally
 * the public point's coordinates.
 */
package com.pelteria.crypto.params;

import org.bouncycastle.crypto.params.AsymmetricKeyParameter;

import java.math.BigInteger;

public class SM2PrivateKeyParameters extends AsymmetricKeyParameter implements
		ExtSM2KeyParams {
	private int keyIndex;
	private BigInteger d;
	private int bits;
	private BigInteger x;
	private BigInteger y;

	@Override
	public int getKeyIndex() {
		return this.keyIndex;
	}

	public BigInteger getD() {
		return this.d;
	}

	@Override
	public int getBits() {
		return this.bits;
	}

	public BigInteger getX() {
		return this.x;
	}

	public BigInteger getY() {
		return this.y;
	}

	public SM2PrivateKeyParameters(int keyIndex, int bits, BigInteger d) {
		// This form leaves x and y null, which is how the SM2 generator builds its private halves.
		this(keyIndex, bits, d, null, null);
	}

	public SM2PrivateKeyParameters(int keyIndex, int bits, BigInteger d, BigInteger x, BigInteger y) {
		// true marks the parameter as private for Bouncy Castle's isPrivate check.
		super(true);
		this.keyIndex = keyIndex;
		this.bits = bits;
		this.d = d;
		this.x = x;
		this.y = y;
	}
}
