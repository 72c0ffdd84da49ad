/*
 * Holds an SM2 ciphertext: X, Y and M in buffers of ECCref_MAX_LEN bytes, and C in a buffer of
 * ECCref_MAX_CIPHER_LEN bytes whose used length is kept in cLength. encode writes X, Y, M, a
 * 4-byte cLength and the whole C buffer, and decode reads that layout back. decodeMy instead reads
 * an unpadded concatenation whose C length is implied by the total size.
 */
package com.pelteria.device.bean;

import com.pelteria.device.bean.inf.IStructure;
import com.pelteria.util.Bytes;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;

public class SM2refCipher implements IStructure {
	private byte[] x = new byte[ECCref_MAX_LEN];// 椭圆曲线点X坐标
	private byte[] y = new byte[ECCref_MAX_LEN];// 椭圆曲线点Y坐标
	private byte[] m = new byte[ECCref_MAX_LEN];// 杂凑值M
	private int cLength;
	private byte[] c = new byte[ECCref_MAX_CIPHER_LEN];

	public SM2refCipher() {
	}

	/**
	 * x, y and m are right-aligned behind leading zeros, while c is left-aligned. Any input longer
	 * than its buffer makes arraycopy throw.
	 */
	public SM2refCipher(byte[] x, byte[] y, byte[] c, byte[] m) {
		this.cLength = c.length;
		System.arraycopy(x, 0, this.x, ECCref_MAX_LEN - x.length, x.length);
		System.arraycopy(y, 0, this.y, ECCref_MAX_LEN - y.length, y.length);
		System.arraycopy(m, 0, this.m, ECCref_MAX_LEN - m.length, m.length);
		System.arraycopy(c, 0, this.c, 0, c.length);
	}

	public byte[] getX() {
		return this.x;
	}

	public byte[] getY() {
		return this.y;
	}

	public byte[] getC() {
		// Unlike the other getters, this returns a copy trimmed to cLength rather than the
		// internal buffer.
		byte[] b = new byte[this.cLength];
		System.arraycopy(this.c, 0, b, 0, b.length);
		return b;
	}

	public byte[] getM() {
		return this.m;
	}

	public int getCLength() {
		return this.cLength;
	}

	@Override
	public String toString() {

		StringBuffer buf = new StringBuffer();
		String nl = System.getProperty("line.separator");
		buf.append(nl);
		buf.append("cLength: ").append(this.cLength).append(nl);
		buf.append("      X: ").append(new BigInteger(1, getX()).toString(16))
				.append(nl);
		buf.append("      Y: ").append(new BigInteger(1, getY()).toString(16))
				.append(nl);
		buf.append("      C: ").append(new BigInteger(1, getC()).toString(16))
				.append(nl);
		buf.append("      M: ").append(new BigInteger(1, getM()).toString(16))
				.append(nl);
		return buf.toString();
	}

	@Override
	public void decode(byte[] cipher) {

		int pos = 0;

		System.arraycopy(cipher, pos, this.x, 0, this.x.length);
		pos += this.x.length;
		System.arraycopy(cipher, pos, this.y, 0, this.y.length);
		pos += this.y.length;

		System.arraycopy(cipher, pos, this.m, 0, this.m.length);
		pos += this.m.length;

		// The length comes from the header, but the full C buffer is still copied, so the input
		// must hold size() bytes.
		this.cLength = Bytes.bytes2int(cipher, pos);
		pos += 4;

		System.arraycopy(cipher, pos, this.c, 0, this.c.length);
		pos += this.c.length;
	}

	/*
	 * 解析 X||Y||M||C 格式的密文
	 */
	public void decodeMy(byte[] cipher) {

		// C is whatever follows the three fixed fields. Input shorter than 3 * ECCref_MAX_LEN
		// gives a negative length, and arraycopy then throws.
		this.cLength = cipher.length - 3 * ECCref_MAX_LEN;

		System.arraycopy(cipher, 0, this.x, 0, ECCref_MAX_LEN);
		System.arraycopy(cipher, 1 * ECCref_MAX_LEN, this.y, 0, ECCref_MAX_LEN);
		System.arraycopy(cipher, 2 * ECCref_MAX_LEN, this.m, 0, ECCref_MAX_LEN);

		System.arraycopy(cipher, 3 * ECCref_MAX_LEN, this.c, 0, this.cLength);
	}

	@Override
	public byte[] encode() {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		try {
			buf.write(this.x);
			buf.write(this.y);
			buf.write(this.m);
			buf.write(Bytes.int2bytes(this.cLength));
			buf.write(this.c);
		} catch (Exception ignored) {
		}

		return buf.toByteArray();

	}

	@Override
	public int size() {
		// This mirrors encode: three fixed fields, the 4-byte length and the full C buffer,
		// whatever cLength is.
		return 3 * ECCref_MAX_LEN + 4 + ECCref_MAX_CIPHER_LEN;
	}

}
