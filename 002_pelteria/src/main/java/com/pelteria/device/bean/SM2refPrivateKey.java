/*
 * Fixed-layout SM2 private key: a 4-byte bit width followed by D in ECCref_MAX_LEN bytes, so
 * encode and decode round-trip through size() bytes.
 */
package com.pelteria.device.bean;

import com.pelteria.device.bean.inf.IStructure;
import com.pelteria.util.Bytes;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;

/**
 * SM2私钥结构: 4字节位宽, D (32字节, 右对齐)
 */
public class SM2refPrivateKey implements IStructure {

	private int bits = ECCref_MAX_BITS;
	private byte[] d = new byte[ECCref_MAX_LEN];

	public SM2refPrivateKey() {
	}

	/**
	 * Right-aligns D into the zeroed buffer. For example, a 31-byte input lands at offset 1. An
	 * input longer than ECCref_MAX_LEN makes the offset negative and arraycopy throws.
	 */
	public SM2refPrivateKey(byte[] d) {
		System.arraycopy(d, 0, this.d, ECCref_MAX_LEN - d.length, d.length);
	}

	public int getBits() {
		return this.bits;
	}

	/**
	 * Returns the internal array itself, so writes by the caller change this key.
	 */
	public byte[] getD() {
		return this.d;
	}

	@Override
	public void decode(byte[] bytes) {
		this.bits = Bytes.bytes2int(bytes);
		System.arraycopy(bytes, 4, this.d, 0, ECCref_MAX_LEN);
	}

	@Override
	public byte[] encode() {
		// OutputStream.write(byte[]) is declared to throw IOException, hence the catch, although
		// an in-memory stream does not throw it.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			out.write(Bytes.int2bytes(this.bits));
			out.write(this.d);
		} catch (Exception ignored) {
		}
		return out.toByteArray();
	}

	@Override
	public int size() {
		return 4 + ECCref_MAX_LEN;
	}

	@Override
	public String toString() {
		String nl = System.getProperty("line.separator");
		return nl + "bits: " + this.bits + nl + "   D: " + new BigInteger(1, this.d).toString(16) + nl;
	}
}
