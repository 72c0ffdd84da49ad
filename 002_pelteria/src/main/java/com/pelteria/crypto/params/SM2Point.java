/*
 * Holds an x, y pair of big integers. The no-argument constructor leaves both coordinates null.
 */
package com.pelteria.crypto.params;

import java.math.BigInteger;

public class SM2Point {
	private BigInteger x;
	private BigInteger y;

	public SM2Point(BigInteger x, BigInteger y) {
		this.x = x;
		this.y = y;
	}

	public SM2Point() {}

	public BigInteger getX() {
		return this.x;
	}

	public BigInteger getY() {
		return this.y;
	}
}
