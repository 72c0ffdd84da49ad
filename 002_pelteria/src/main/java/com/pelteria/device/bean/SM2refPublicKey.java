/*
 * Fixed-layout SM2 public key: a 4-byte bit width, then X, then Y, each ECCref_MAX_LEN bytes.
 * encode writes and decode reads exactly this order, and size() gives the total length.
 */
package com.pelteria.device.bean;

import com.pelteria.device.bean.inf.IStructure;
import com.pelteria.util.Bytes;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;

/**
 * SM2公钥结构: 4字节位宽, X, Y (各32字节, 右对齐)
 */
public class SM2refPublicKey implements IStructure {

	private int bits = ECCref_MAX_BITS;
	private byte[] x = new byte[ECCref_MAX_LEN];
	private byte[] y = new byte[ECCref_MAX_LEN];

	public SM2refPublicKey() {
	}

	/**
	 * Each coordinate is right-aligned into its zeroed buffer, so shorter inputs gain leading
	 * zeros. A coordinate longer than ECCref_MAX_LEN gives a negative destination offset and
	 * arraycopy throws.
	 */
	public SM2refPublicKey(byte[] x, byte[] y) {
		System.arraycopy(x, 0, this.x, ECCref_MAX_LEN - x.length, x.length);
		System.arraycopy(y, 0, this.y, ECCref_MAX_LEN - y.length, y.length);
	}

	public int getBits() {
		return this.bits;
	}

	/**
	 * The getters hand out the internal arrays, so modifying them modifies the key.
	 */
	public byte[] getX() {
		return this.x;
	}

	public byte[] getY() {
		return this.y;
	}

	@Override
	public void decode(byte[] bytes) {
		this.bits = Bytes.bytes2int(bytes);
		System.arraycopy(bytes, 4, this.x, 0, ECCref_MAX_LEN);
		System.arraycopy(bytes, 4 + ECCref_MAX_LEN, this.y, 0, ECCref_MAX_LEN);
	}

	@Override
	public byte[] encode() {
		// The catch exists only because OutputStream.write(byte[]) declares IOException; the
		// in-memory stream never actually throws it.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			out.write(Bytes.int2bytes(this.bits));
			out.write(this.x);
			out.write(this.y);
		} catch (Exception ignored) {
		}
		return out.toByteArray();
	}

	@Override
	public int size() {
		return 4 + ECCref_MAX_LEN * 2;
	}

	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer();
		String nl = System.getProperty("line.separator");
		buf.append(nl);
		buf.append("bits: ").append(this.bits).append(nl);
		buf.append("   X: ").append(new BigInteger(1, this.x).toString(16)).append(nl);
		buf.append("   Y: ").append(new BigInteger(1, this.y).toString(16)).append(nl);
		return buf.toString();
	}
}
