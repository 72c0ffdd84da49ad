/*
 * Holds an RSA private key as fixed-size big-endian buffers: 256 bytes each for n, e and d, and
 * 128 bytes each for the two primes, the two CRT exponents and the coefficient. The constructor
 * right-aligns caller arrays into those buffers and sets bits from the modulus length. encode
 * writes a 4-byte bits header and then the eight fields in declaration order. decode reads that
 * same layout back, so encode, decode and sizeof must change together.
 */
package com.pelteria.device.bean;

import com.pelteria.device.bean.inf.IRSArefPrivateKey;
import com.pelteria.util.Bytes;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;

public class RSArefPrivateKey implements IRSArefPrivateKey {

	private int bits;
	private byte[] n = new byte[256];/* 模 */
	private byte[] e = new byte[256];/* 公钥 */
	private byte[] d = new byte[256];/* 私钥 */
	private byte[] p1 = new byte[128];/* 大素数p */
	private byte[] p2 = new byte[128];/* 大素数q */
	private byte[] dp = new byte[128];/* d mod (p-1)的值 */
	private byte[] dq = new byte[128];/* d mod (q-1)的值 */
	private byte[] coef = new byte[128];/* (q^-1) mod p的值 */

	public RSArefPrivateKey(byte[] n, byte[] e, byte[] d, byte[] p1,
			byte[] p2, byte[] dp, byte[] dq, byte[] coef) {

		if (n.length > 256 + 1) {
			throw new RuntimeException("n length[ " + n.length + " ]");
		}	
		// One leading zero byte is dropped only when the length is one more than a multiple of
		// 128, such as 129 or 257 bytes. A 257-byte modulus is stored as 256 bytes, giving bits =
		// 256 << 3 = 2048. An empty array fails here on n[0] with an index exception.
		if (n[0] == 0 && n.length % 128 == 1) {
			// bits counts the stored bytes times eight, so a 129-byte input with a leading zero
			// gives 128 << 3 = 1024.
			bits = (n.length - 1) << 3;
			System.arraycopy(n, 1, this.n, 256 - (n.length - 1), n.length - 1);
		} else {
			bits = n.length << 3;
			// Shorter values land at the end of the buffer and keep leading zeros, so their
			// numeric value is unchanged. For example, a 128-byte n is copied to offset 128 and
			// gives bits = 1024.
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
		
		if (d.length > 256 + 1) {
			throw new RuntimeException("d length[ " + d.length + " ]");
		}
		if (d[0] == 0 && d.length % 128 == 1) {
			System.arraycopy(d, 1, this.d, 256 - (d.length - 1), d.length - 1);
		} else {
			System.arraycopy(d, 0, this.d, 256 - d.length, d.length);
		}
		
		if (p1.length > 128 + 1) {
			throw new RuntimeException("p1 length[ " + p1.length + " ]");
		}
		// The half-size fields use a step of 64, so a 65-byte or 129-byte array with a leading
		// zero loses that byte.
		if (p1[0] == 0 && p1.length % 64 == 1) {
			System.arraycopy(p1, 1, this.p1, 128 - (p1.length - 1),
					p1.length - 1);
		} else {
			System.arraycopy(p1, 0, this.p1, 128 - p1.length, p1.length);
		}
		
		if (p2.length > 128 + 1) {
			throw new RuntimeException("p2 length[ " + p2.length + " ]");
		}
		if (p2[0] == 0 && p2.length % 64 == 1) {
			System.arraycopy(p2, 1, this.p2, 128 - (p2.length - 1),
					p2.length - 1);
		} else {
			System.arraycopy(p2, 0, this.p2, 128 - p2.length, p2.length);
		}
		
		if (dp.length > 128 + 1) {
			throw new RuntimeException("q1 length[ " + dp.length + " ]");
		}
		if (dp[0] == 0 && dp.length % 64 == 1) {
			System.arraycopy(dp, 1, this.dp, 128 - (dp.length - 1),
					dp.length - 1);
		} else {
			System.arraycopy(dp, 0, this.dp, 128 - dp.length, dp.length);
		}
		
		if (dq.length > 128 + 1) {
			throw new RuntimeException("q2 length[ " + dq.length + " ]");
		}
		if (dq[0] == 0 && dq.length % 64 == 1) {
			System.arraycopy(dq, 1, this.dq, 128 - (dq.length - 1),
					dq.length - 1);
		} else {
			System.arraycopy(dq, 0, this.dq, 128 - dq.length, dq.length);
		}
		
		if (coef.length > 128 + 1) {
			throw new RuntimeException("coef length[ " + coef.length + " ]");
		}
		if (coef[0] == 0 && coef.length % 64 == 1) {
			System.arraycopy(coef, 1, this.coef, 128 - (coef.length - 1),
					coef.length - 1);
		} else {
			System.arraycopy(coef, 0, this.coef, 128 - coef.length, coef.length);
		}
		
	}

	/**
	 * Leaves zero-filled buffers and bits = 0 for a later decode call to fill.
	 */
	public RSArefPrivateKey() {

	}

	@Override
	public int getBits() {
		return bits;
	}

	@Override
	public byte[] getN() {
		// The getters return the internal buffers themselves, so a caller that writes into them
		// changes this key.
		return n;
	}

	@Override
	public byte[] getE() {
		return e;
	}

	@Override
	public byte[] getD() {
		return d;
	}

	@Override
	public byte[] getPrime1() {
		return p1;
	}

	@Override
	public byte[] getPrime2() {
		return p2;
	}

	@Override
	public byte[] getDPrime1() {
		return dp;
	}

	@Override
	public byte[] getDPrime2() {
		return dq;
	}

	@Override
	public byte[] getCoef() {
		return coef;
	}

	@Override
	public void decode(byte[] bytes) {
		int pos = 0;
		// The header is read with Bytes.bytes2int and written with Bytes.int2bytes in encode, so a
		// round trip depends on those two agreeing.
		this.bits = Bytes.bytes2int(bytes);
		pos += 4;

		// The fields start at offsets 4, 260, 516, 772, 900, 1028, 1156 and 1284. Input shorter
		// than sizeof() = 1412 bytes makes arraycopy throw.
		System.arraycopy(bytes, pos, this.n, 0, this.n.length);
		pos += this.n.length;
		System.arraycopy(bytes, pos, this.e, 0, this.e.length);
		pos += this.e.length;
		System.arraycopy(bytes, pos, this.d, 0, this.d.length);
		pos += this.d.length;

		System.arraycopy(bytes, pos, this.p1, 0, this.p1.length);
		pos += this.p1.length;
		System.arraycopy(bytes, pos, this.p2, 0, this.p2.length);
		pos += this.p2.length;

		System.arraycopy(bytes, pos, this.dp, 0, this.dp.length);
		pos += this.dp.length;
		System.arraycopy(bytes, pos, this.dq, 0, this.dq.length);
		pos += this.dq.length;

		System.arraycopy(bytes, pos, this.coef, 0, this.coef.length);
	}

	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer();
		String nl = System.getProperty("line.separator");
		buf.append(nl);
		// Each field is printed as an unsigned hex number, so an all-zero buffer shows as 0.
		buf.append("bits: ").append(this.bits).append(nl);
		buf.append("   n: ").append(new BigInteger(1, this.n).toString(16))
				.append(nl);
		buf.append("   e: ").append(new BigInteger(1, this.e).toString(16))
				.append(nl);
		buf.append("   d: ").append(new BigInteger(1, this.d).toString(16))
				.append(nl);
		// p1 and p2 are printed as p and q. Leading zero bytes do not show in the
		// hex.
		buf.append("   p: ").append(new BigInteger(1, this.p1).toString(16))
				.append(nl);
		buf.append("   q: ").append(new BigInteger(1, this.p2).toString(16))
				.append(nl);
		buf.append("  dp: ").append(new BigInteger(1, this.dp).toString(16))
				.append(nl);
		buf.append("  dq: ").append(new BigInteger(1, this.dq).toString(16))
				.append(nl);
		buf.append("coef: ").append(new BigInteger(1, this.coef).toString(16))
				.append(nl);
		return buf.toString();
	}

	@Override
	public byte[] encode() {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// The catch exists for the checked IOException that write(byte[]) declares. The result is
		// the same 1412-byte layout that decode reads.
		try {
			buf.write(Bytes.int2bytes(this.bits));
			buf.write(this.n);
			buf.write(e);
			buf.write(d);
			buf.write(p1);
			buf.write(p2);
			buf.write(dp);
			buf.write(dq);
			buf.write(coef);
		} catch (Exception ignored) {
		}
		return buf.toByteArray();
	}

	@Override
	public int size() {
		return sizeof();
	}

	public static int sizeof() {
		// The total is a 4-byte bits header, three 256-byte fields and five 128-byte fields: 1412
		// bytes.
		return 4 + 256 + 256 + 256 + 128 + 128 + 128 + 128 + 128;
	}

}
