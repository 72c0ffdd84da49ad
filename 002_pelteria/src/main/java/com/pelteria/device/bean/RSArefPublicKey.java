/*
 * Holds an RSA public key as 256-byte big-endian n and e buffers plus a bit count. The constructor
 * uses the same leading-zero and right-align rules as the private key. encode and decode share a 4
 * + 256 + 256 = 516-byte layout.
 */
package com.pelteria.device.bean;

import com.pelteria.device.bean.inf.IRSArefPublicKey;
import com.pelteria.util.Bytes;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;

public class RSArefPublicKey implements IRSArefPublicKey {

	/**
	 * This field is public and is set only by the two-argument constructor or by decode.
	 */
	public int bits;
	private byte[] n = new byte[256]; /* 模 */
	private byte[] e = new byte[256]; /* 公钥 */

	public RSArefPublicKey(byte[] n, byte[] e) {
		if (n.length > 256 + 1) {
			throw new RuntimeException("n length[ " + n.length + " ]");
		}
		// For example, a 129-byte n starting with zero is stored as 128 bytes at offset 128 with
		// bits = 1024. A 256-byte n is stored whole with bits = 2048.
		if (n[0] == 0 && n.length % 128 == 1) {
			this.bits = (n.length - 1) << 3;
			System.arraycopy(n, 1, this.n, 256 - (n.length - 1), n.length - 1);
		} else {
			this.bits = n.length << 3;
			System.arraycopy(n, 0, this.n, 256 - n.length, n.length);
		}
		if (e.length > 256 + 1) {
			throw new RuntimeException("e length[ " + e.length + " ]");
		}
		if (e[0] == 0 && e.length % 128 == 1) {
			System.arraycopy(e, 1, this.e, 256 - (e.length - 1), e.length - 1);
		} else {
			System.arraycopy(e, 0, this.e, 256 - e.length, e.length);
		}
	}

	public RSArefPublicKey() {

	}

	@Override
	public byte[] getN() {
		return n;
	}

	@Override
	public byte[] getE() {
		return e;
	}

	@Override
	public int getBits() {
		return bits;
	}

	@Override
	public void decode(byte[] bytes) {
		this.bits = Bytes.bytes2int(bytes);
		// n is read from offset 4 and e from offset 260. Input under 516 bytes makes arraycopy
		// throw.
		System.arraycopy(bytes, 4, this.n, 0, this.n.length);
		System.arraycopy(bytes, 4 + this.n.length, this.e, 0, this.e.length);
	}

	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer();
		String nl = System.getProperty("line.separator");
		buf.append(nl);
		buf.append("bits: ").append(this.bits).append(nl);
		buf.append("   n: ").append(new BigInteger(1, this.n).toString(16))
				.append(nl);
		buf.append("   e: ").append(new BigInteger(1, this.e).toString(16))
				.append(nl);
		return buf.toString();
	}

	@Override
	public byte[] encode() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			out.write(Bytes.int2bytes(this.bits));
			out.write(this.n);
			out.write(this.e);
		} catch (Exception ignored) {
		}
		return out.toByteArray();
	}

	@Override
	public int size() {
		return sizeof();
	}

	public static int sizeof() {
		return 4 + 256 + 256;
	}
}
