/*
 * Implements ECDSA key generation, signing over a caller-supplied hash, verification, and an
 * ECDH-style shared x coordinate on a named curve. The constructor resolves the curve once, and
 * every method then reads the shared n, G and curve fields. Inputs are checked to be exactly
 * nKeyLength or 2·nKeyLength bytes, and outputs are right-aligned into fixed-width slots so that
 * leading zeros are kept.
 */
package com.pelteria.device.soft.crypto.gj.ecdsa;

import org.bouncycastle.asn1.sec.SECNamedCurves;
import org.bouncycastle.asn1.x9.X962NamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.math.ec.ECAlgorithms;
import org.bouncycastle.math.ec.ECCurve;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.BigIntegers;

import java.math.BigInteger;
import java.security.SecureRandom;

/**
 * Keys and values are fixed-width nKeyLength = (n.bitLength() + 7) >> 3 bytes. For a 256-bit n that
 * is 32 bytes: a 96-byte key pair d|X|Y, a 64-byte public key X|Y, and a 64-byte signature r|s; a
 * 521-bit n gives 66 bytes.
 */
public class ECDSASigner {
	/**
	 * ZERO is the rejection value in the sign loops, and ONE is the lower bound of the r and s
	 * range checks in verify.
	 */
	public static final BigInteger ZERO = BigInteger.valueOf(0);
	public static final BigInteger ONE = BigInteger.valueOf(1);

	/**
	 * n, G and curve are assigned only in the constructor. If lookup fails the constructor throws,
	 * so a built object always has all three set.
	 */
	private BigInteger n = null;
	private ECPoint G = null;
	private ECCurve curve = null;

	/**
	 * 
	 * @param curveName 曲线名称
	 */
	public ECDSASigner(String curveName) {
		// ecc n,g
		X9ECParameters param = X962NamedCurves.getByName(curveName);
		// The X9.62 table is searched first and the SEC table only if it returns null, so a name
		// found in both tables resolves to the X9.62 entry.
		if (param == null) {
			param = SECNamedCurves.getByName(curveName);
		}

		if (param == null) {
			throw new RuntimeException("Not Support Name Curve[ " + curveName
					+ " ]");
		} else {
			n = param.getN();
			G = param.getG();
			curve = param.getCurve();
		}
	}

	/*
	 * 获取算法密钥长度
	 */
	public int getKeyLength() {
		// Rounds the order's bit length up to whole bytes. A 255-bit n gives (255 + 7) >> 3 = 32.
		return (n.bitLength() + 7) >> 3;
	}

	private ECPoint createPoint(BigInteger x, BigInteger y, boolean withCompression){
		// Every caller passes false for withCompression.
		return this.curve.createPoint(x, y, withCompression);
	}
	
	/**
	 * 产生公钥/私钥对
	 * 
	 * @return 公私钥字节数组按照私钥、X、Y的顺序存储。
	 */
	public byte[] generateKeyPair() {
		int nBitLength = n.bitLength(); // 密钥对参数位数
		int nKeyLength = (nBitLength + 7) >> 3; // 密钥对参数字节长度

		// 生成私钥
		BigInteger d = null;
		// d has nBitLength random bits, so it lies in [0, 2^nBitLength). The loop redraws until 1
		// ≤ d ≤ n−1.
		do {
			d = new BigInteger(nBitLength, new SecureRandom());
		} while (d.equals(BigInteger.valueOf(0)) || (d.compareTo(n) >= 0));
		// The public key Q = d·G. Its affine X and Y form the last two slots of the result.
		ECPoint Q = G.multiply(d);

		// 准备公私钥数据
		byte[] key = new byte[nKeyLength * 3];
		byte[] bD = BigIntegers.asUnsignedByteArray(d);
		byte[] bX = BigIntegers.asUnsignedByteArray(Q.getX().toBigInteger());
		byte[] bY = BigIntegers.asUnsignedByteArray(Q.getY().toBigInteger());
		// asUnsignedByteArray drops leading zero bytes, so each value is copied to the end of its
		// slot. For example, a 31-byte d is written at offset 1 and key[0] stays 0.
		System.arraycopy(bD, 0, key, nKeyLength * 1 - bD.length, bD.length); // 填充前导0
		System.arraycopy(bX, 0, key, nKeyLength * 2 - bX.length, bX.length); // 填充前导0
		System.arraycopy(bY, 0, key, nKeyLength * 3 - bY.length, bY.length); // 填充前导0
		return key;
	}

	/**
	 * 签名
	 * 
	 * @param bPriKey
	 *            私钥
	 * @param bHash
	 *            杂凑值
	 * @return 签名字节数组|r|s|
	 * @exception RuntimeException
	 *                入口参数为null或长度不正确
	 */
	public byte[] sign(byte[] bPriKey, byte[] bHash) {
		int nKeyLength = (n.bitLength() + 7) >> 3; // 密钥对参数字节长度

		// 验证入口参数合法性
		if (bPriKey == null)
			throw new RuntimeException("Private key is null");
		if (bPriKey.length != nKeyLength)
			throw new RuntimeException("Private Key length: " + bPriKey.length
					* 8 + "bits");
		if (bHash == null)
			throw new RuntimeException("Hash is null");
		// The hash must be exactly nKeyLength bytes. For a 256-bit n that is 32 bytes, such as a
		// SHA-256 digest.
		if (bHash.length != nKeyLength)
			throw new RuntimeException("Hash length: " + bHash.length * 8
					+ "bits");

		// For a 256-bit n and a 32-byte hash, calculateE shifts by 0 and uses the whole hash. For
		// a 521-bit n and a 66-byte (528-bit) hash, it drops the low 7 bits.
		BigInteger e = calculateE(this.n, bHash);

		BigInteger r = null, s = null;
		BigInteger k = null;
		// The inner loop redraws k until r = x(k·G) mod n is nonzero. The outer loop repeats the
		// whole draw if s = k⁻¹(e + d·r) mod n comes out zero.
		do {
			// 产生横轴分量
			do {
				int nBitLength = n.bitLength();
				do {
					k = new BigInteger(nBitLength, new SecureRandom()); // 随机数k
				} while (k.equals(ZERO));

				ECPoint p = G.multiply(k);
				BigInteger x = p.getX().toBigInteger();
				r = x.mod(n);
			} while (r.equals(ZERO)); // r等于0时需重新产生随机量进行运算

			// 产生纵轴分量
			{
				// The private key is read as an unsigned big-endian integer, so a high first byte
				// does not make d negative.
				BigInteger d = new BigInteger(1, bPriKey);
				s = k.modInverse(n).multiply(e.add(d.multiply(r))).mod(n);
			}
		} while (s.equals(ZERO)); // s等于0时需重新产生随机量进行运算

		BigInteger[] res = new BigInteger[2];
		res[0] = r;
		res[1] = s;
		byte[] bR = BigIntegers.asUnsignedByteArray(r);
		byte[] bS = BigIntegers.asUnsignedByteArray(s);

		// r and s are each right-aligned into nKeyLength bytes, giving the r|s layout that verify
		// splits at offset nKeyLength.
		byte[] signature = new byte[nKeyLength * 2];
		System.arraycopy(bR, 0, signature, nKeyLength * 1 - bR.length,
				bR.length); // 填充前导0
		System.arraycopy(bS, 0, signature, nKeyLength * 2 - bS.length,
				bS.length); // 填充前导0
		return signature;
	}

	/**
	 * 验签
	 * 
	 * @param bPubKey
	 *            公钥
	 * @param bHash
	 *            杂凑值
	 * @param bSignature
	 *            签名值
	 * @return 是否验证成功
	 * @exception RuntimeException
	 *                入口参数为null或长度不正确
	 */
	public boolean verify(byte[] bPubKey, byte[] bHash, byte[] bSignature) {
		int nKeyLength = (n.bitLength() + 7) >> 3; // 密钥对参数字节长度

		// 验证入口参数合法性
		if (bPubKey == null)
			throw new RuntimeException("Public key is null");
		if (bPubKey.length != nKeyLength * 2)
			throw new RuntimeException("Public Key length: " + bPubKey.length
					* 8 + "bits");
		if (bHash == null)
			throw new RuntimeException("Hash is null");
		if (bHash.length != nKeyLength)
			throw new RuntimeException("Invalid Hash length: " + bHash.length
					* 8 + "bits");

		// Unlike sign, which goes through calculateE, verify takes the whole hash as e without
		// truncation.
		BigInteger e = new BigInteger(1, bHash);

		byte[] bR = new byte[nKeyLength];
		byte[] bS = new byte[nKeyLength];
		// The first nKeyLength bytes of the signature are r and the next nKeyLength bytes are s,
		// both unsigned.
		System.arraycopy(bSignature, nKeyLength * 0, bR, 0, nKeyLength);
		System.arraycopy(bSignature, nKeyLength * 1, bS, 0, nKeyLength);
		BigInteger r = new BigInteger(1, bR);
		BigInteger s = new BigInteger(1, bS);

		byte[] bX = new byte[nKeyLength];
		byte[] bY = new byte[nKeyLength];
		System.arraycopy(bPubKey, nKeyLength * 0, bX, 0, nKeyLength);
		System.arraycopy(bPubKey, nKeyLength * 1, bY, 0, nKeyLength);
		BigInteger x = new BigInteger(1, bX);
		BigInteger y = new BigInteger(1, bY);

		// An out-of-range r or s returns false instead of throwing, so a malformed signature value
		// reads as a failed check.
		if (!((r.compareTo(ONE) >= 0 && r.compareTo(n) < 0)))
			return false;
		if (!((s.compareTo(ONE) >= 0 && s.compareTo(n) < 0)))
			return false;

		// With w = s⁻¹ mod n, u1 = e·w and u2 = r·w. sumOfTwoMultiplies then forms u1·G + u2·Q in
		// one combined computation.
		BigInteger c = s.modInverse(n);
		BigInteger u1 = e.multiply(c).mod(n);
		BigInteger u2 = r.multiply(c).mod(n);
		
		// Q = (x,y)
		ECPoint Q = this.createPoint(x, y, false);

		ECPoint point = ECAlgorithms.sumOfTwoMultiplies(G, u1, Q, u2);
		BigInteger v = point.getX().toBigInteger().mod(n);

		// The signature is accepted only when the x coordinate of that point, reduced mod n,
		// equals r.
		return v.equals(r); // v等于r验证成功
	}

	/*
	 * 摘要为62B4FD4EBD8CB9B494A98BE9F5802A4711CEE28410FEBDBD9E218EA380687DF4
	 * 则e为62B4FD4EBD8CB9B494A98BE9F5802A4711CEE28410FEBDBD9E218EA380687DF4
	 */
	private BigInteger calculateE(BigInteger n, byte[] message) {
		// A hash shorter than n's bit length is used whole. Otherwise the hash is shifted right by
		// the excess bits so that e has at most n.bitLength() bits.
		if (n.bitLength() > (message.length * 8)) {
			return new BigInteger(1, message);
		}
		else {
			int messageBitLength = message.length * 8;
			BigInteger trunc = new BigInteger(1, message);
			if (messageBitLength - n.bitLength() > 0) {
				trunc = trunc.shiftRight(messageBitLength - n.bitLength());
			}

			return trunc;
		}
	}

	/**
	 * 密钥协商运算
	 * 
	 * @param bPeerPubKey
	 *            对方公钥
	 * @param bSelfPrvKey
	 *            己方私钥
	 * @return 己方密钥数据
	 * @exception RuntimeException
	 *                入口参数为null或长度不正确
	 */
	public byte[] agreement(byte[] bPeerPubKey, byte[] bSelfPrvKey) {
		int nKeyLength = (n.bitLength() + 7) >> 3; // 密钥对参数字节长度

		// 验证入口参数合法性
		if (bPeerPubKey == null)
			throw new RuntimeException("Public Key is null");
		if (bPeerPubKey.length != nKeyLength * 2)
			throw new RuntimeException("Public Key length: "
					+ bPeerPubKey.length * 8 + "bits");
		if (bSelfPrvKey == null)
			throw new RuntimeException("Private Key is null");
		// The checks mirror sign and verify: the peer key must be 2·nKeyLength bytes and the own
		// private key nKeyLength bytes.
		if (bSelfPrvKey.length != nKeyLength)
			throw new RuntimeException("Private Key length: "
					+ bSelfPrvKey.length * 8 + "bits");

		BigInteger d = new BigInteger(1, bSelfPrvKey);

		byte[] bX = new byte[nKeyLength];
		byte[] bY = new byte[nKeyLength];
		System.arraycopy(bPeerPubKey, nKeyLength * 0, bX, 0, nKeyLength);
		System.arraycopy(bPeerPubKey, nKeyLength * 1, bY, 0, nKeyLength);
		BigInteger x = new BigInteger(1, bX);
		BigInteger y = new BigInteger(1, bY);

		// The peer's X|Y halves become an uncompressed point, which is multiplied by the caller's
		// private scalar.
		ECPoint Q = this.createPoint(x, y, false);

		// The agreed value is x(d*Q) mod n, written into bX, cleared first because it held the peer's X.
		ECPoint point = Q.multiply(d);
		BigInteger xExp = point.getX().toBigInteger().mod(n);
		byte[] buf = BigIntegers.asUnsignedByteArray(xExp);
		bX = new byte[nKeyLength];
		// The result is right-aligned into a fresh nKeyLength buffer, so a short value still
		// yields a fixed-width key with leading zero bytes.
		System.arraycopy(buf, 0, bX, nKeyLength - buf.length, buf.length); // 填充前导0
		return bX;
	}

}
