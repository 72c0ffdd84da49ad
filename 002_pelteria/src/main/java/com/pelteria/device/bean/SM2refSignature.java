/*
 * SM2 signature value as two fixed-width halves, r then s, with no length or width header. The
 * encoded form is exactly 2 * ECCref_MAX_LEN bytes.
 */
package com.pelteria.device.bean;

import com.pelteria.device.bean.inf.IStructure;

import java.math.BigInteger;

/**
 * SM2签名值结构: r, s (各32字节, 右对齐)
 */
public class SM2refSignature implements IStructure {

	private byte[] r = new byte[ECCref_MAX_LEN];
	private byte[] s = new byte[ECCref_MAX_LEN];

	public SM2refSignature() {
	}

	/**
	 * Right-aligns r and s, so leading-zero-stripped integers get their zeros back. Inputs longer
	 * than ECCref_MAX_LEN throw from arraycopy.
	 */
	public SM2refSignature(byte[] r, byte[] s) {
		System.arraycopy(r, 0, this.r, ECCref_MAX_LEN - r.length, r.length);
		System.arraycopy(s, 0, this.s, ECCref_MAX_LEN - s.length, s.length);
	}

	/**
	 * Returns the internal arrays directly, not copies.
	 */
	public byte[] getR() {
		return this.r;
	}

	public byte[] getS() {
		return this.s;
	}

	@Override
	public void decode(byte[] bytes) {
		System.arraycopy(bytes, 0, this.r, 0, ECCref_MAX_LEN);
		System.arraycopy(bytes, ECCref_MAX_LEN, this.s, 0, ECCref_MAX_LEN);
	}

	@Override
	public byte[] encode() {
		// Builds a fresh array each call, so callers may keep or change the result.
		byte[] out = new byte[ECCref_MAX_LEN * 2];
		System.arraycopy(this.r, 0, out, 0, ECCref_MAX_LEN);
		System.arraycopy(this.s, 0, out, ECCref_MAX_LEN, ECCref_MAX_LEN);
		return out;
	}

	@Override
	public int size() {
		return ECCref_MAX_LEN * 2;
	}

	@Override
	public String toString() {
		String nl = System.getProperty("line.separator");
		return nl + "   r: " + new BigInteger(1, this.r).toString(16) + nl
				+ "   s: " + new BigInteger(1, this.s).toString(16) + nl;
	}
}
