/*
 * RSA private CRT parameters that also carry a key index, matching ExtRSAKeyParameters for the
 * private half.
 */
package com.pelteria.crypto.params;

import org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters;

import java.math.BigInteger;

public class ExtRSAPrivateCrtKeyParameters extends RSAPrivateCrtKeyParameters implements
		ExtRSAKeyParams {
	private int keyIndex;

	public ExtRSAPrivateCrtKeyParameters(int keyIndex, BigInteger modulus, BigInteger publicExponent, BigInteger privateExponent, BigInteger p, BigInteger q, BigInteger dP, BigInteger dQ, BigInteger qInv) {
		super(modulus, publicExponent, privateExponent, p, q, dP, dQ, qInv);
		this.keyIndex = keyIndex;
	}

	public ExtRSAPrivateCrtKeyParameters(int keyIndex, RSAPrivateCrtKeyParameters privKey) {
		// Copies every CRT value of an existing Bouncy Castle private key and attaches the given
		// index.
		this(keyIndex, privKey.getModulus(), privKey.getPublicExponent(), privKey.getExponent(), privKey.getP(), privKey.getQ(), privKey.getDP(), privKey.getDQ(), privKey.getQInv());
	}

	public ExtRSAPrivateCrtKeyParameters(int keyIndex, BigInteger modulus) {
		// Only the modulus and the index are set. The exponents, primes and CRT coefficients are
		// all passed as null.
		this(keyIndex, modulus, null, null, null, null, null, null, null);
	}

	@Override
	public int getKeyIndex() {
		return this.keyIndex;
	}
}
