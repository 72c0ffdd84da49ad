/*
 * SM2 public key parameters holding the point coordinates x and y, together with a key index and
 * the bit length.
 */
package com.pelteria.crypto.params;

import org.bouncycastle.crypto.params.AsymmetricKeyParameter;

import java.math.BigInteger;

public class SM2PublicKeyParameters extends AsymmetricKeyParameter implements
		ExtSM2KeyParams {
	private int keyIndex;
	private int bits;
	private BigInteger x;
	private BigInteger y;

	@Override
	public int getKeyIndex() {
		return this.keyIndex;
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

	/**
	 * Only the index can change after construction; the coordinates and the bit length stay fixed.
	 */
	public void setKeyIndex(int keyIndex) {
		this.keyIndex = keyIndex;
	}

	public SM2PublicKeyParameters(int keyIndex, int bits, BigInteger x, BigInteger y) {
		// false marks the parameter as public for Bouncy Castle's isPrivate check.
		super(false);
		this.keyIndex = keyIndex;
		this.bits = bits;
		this.x = x;
		this.y = y;
	}
}
