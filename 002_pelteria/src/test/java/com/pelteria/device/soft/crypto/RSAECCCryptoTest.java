/*
 * Exercises the software RSA and elliptic-curve classes. RSA key generation is checked by
 * re-deriving the CRT relations with BigInteger. One message then passes through the public
 * operation, the plain private operation and the CRT private operation, and must come back
 * unchanged. The ECC tests verify a known P-256 signature, flip a bit to see it fail, and require
 * sign/verify and both sides of ECDH to agree for fresh keys on 256-bit and 521-bit curves. The
 * parameter tests share call, which passes only on ParameterException.
 */
package com.pelteria.device.soft.crypto;

import static org.junit.Assert.*;

import com.pelteria.util.Bytes;

import org.junit.Test;

import java.math.BigInteger;
import java.util.Arrays;

/**
 * RSACrypto (key layout n|e|d|p|q|dP|dQ|qInv, raw public, private and CRT operations) and
 * ECCCrypto on P-256: ECDSA against RFC 6979 A.2.5, ECDH against NIST CAVS (KAS ECC CDH, P-256 count 0).
 */
public class RSAECCCryptoTest {

	static byte[] h(String hex) {
		return Bytes.hex2bytes(hex);
	}

	/**
	 * Copies len bytes from off; splits flat key buffers, e.g. a 96-byte ECC pair into the 32-byte
	 * private key and the 64-byte x|y public key.
	 */
	static byte[] part(byte[] b, int off, int len) {
		return Arrays.copyOfRange(b, off, off + len);
	}

	/**
	 * Signum 1 reads the bytes as an unsigned big-endian number, so a first byte of 0x80 or more
	 * is not taken as negative.
	 */
	static BigInteger num(byte[] b) {
		return new BigInteger(1, b);
	}

	@Test
	public void rsaKeyPairAndOperations() throws Exception {
		RSACrypto rsa = new RSACrypto();
		byte[] key = rsa.generateKeyPair(1024, 65537);
		// For 1024 bits, n, e and d take 128 bytes each and the five CRT parts 64 each: 3 x 128 +
		// 5 x 64 = 704 = 64 x 11.
		assertEquals(64 * 11, key.length);
		byte[] n = part(key, 0, 128), e = part(key, 128, 128), d = part(key, 256, 128);
		byte[] p = part(key, 384, 64), q = part(key, 448, 64);
		byte[] dp = part(key, 512, 64), dq = part(key, 576, 64), qinv = part(key, 640, 64);
		// n = p q, e as requested, dP = d mod (p - 1) and qInv = q^-1 mod p are the relations the
		// CRT operation below depends on; e fills a full 128-byte field, so 65537 sits behind
		// leading zeros.
		assertEquals(num(n), num(p).multiply(num(q)));
		assertEquals(BigInteger.valueOf(65537), num(e));
		assertEquals(num(d).mod(num(p).subtract(BigInteger.ONE)), num(dp));
		assertEquals(num(q).modInverse(num(p)), num(qinv));

		// With m[0] zero and m[1] = 0x42, m is below 2^1015 and so below any 1024-bit n, which
		// keeps the round trip exact.
		byte[] m = new byte[128];
		m[1] = 0x42;
		m[127] = 7;
		byte[] c = rsa.rsaPublicKeyOperation(n, 65537, m);
		assertEquals(num(m).modPow(num(e), num(n)), num(c));
		// assertArrayEquals also compares lengths, so both private operations must return the full
		// 128 bytes, leading zero included.
		assertArrayEquals(m, rsa.rsaPrivateKeyOperation(n, d, c));
		assertArrayEquals(m, rsa.rsaPrivateKeyOperation(p, q, dp, dq, qinv, c));
	}

	@Test
	public void rsaParameterChecks() throws Exception {
		RSACrypto rsa = new RSACrypto();
		byte[] n = new byte[128];
		// Each line moves one value away from the valid calls above: 1000 bits instead of 1024,
		// exponent 5 instead of 65537, a 127-byte input beside a 128-byte modulus, a 100-byte
		// modulus, 64-byte d or input, a 60-byte dP.
		call(() -> rsa.generateKeyPair(1000, 65537));
		call(() -> rsa.generateKeyPair(1024, 5));
		call(() -> rsa.rsaPublicKeyOperation(n, 17, n));
		call(() -> rsa.rsaPublicKeyOperation(n, 3, new byte[127]));
		call(() -> rsa.rsaPublicKeyOperation(new byte[100], 3, new byte[100]));
		call(() -> rsa.rsaPrivateKeyOperation(n, new byte[64], n));
		call(() -> rsa.rsaPrivateKeyOperation(n, n, new byte[64]));
		call(() -> rsa.rsaPrivateKeyOperation(new byte[64], new byte[64], new byte[64], new byte[60], new byte[64], n));
	}

	interface Call {
		Object run() throws Exception;
	}

	/** Fails unless the call throws ParameterException. */
	static void call(Call c) {
		try {
			c.run();
			// fail throws AssertionError, an Error rather than an Exception, so neither catch
			// below stops it.
			fail("no ParameterException");
		} catch (ParameterException expected) {
		} catch (Exception ex) {
			// Any other exception also fails the test, with the exception kept as the cause.
			throw new AssertionError(ex);
		}
	}

	@Test
	public void ecdsaRfc6979() throws Exception {
		// prime256v1 here and secp256r1 below are two names for the same P-256 curve, whose
		// scalars and coordinates take 32 bytes.
		ECCCrypto ecc = new ECCCrypto(ECCCrypto.prime256v1);
		assertEquals(32, ecc.getKeyLength());
		byte[] pub = h("60FED4BA255A9D31C961EB74C6356D68C049B8923B61FA6CE669622E60F29FB6"
				+ "7903FE1008B8BC99A41AE9E95628BC64F2F1B20C2D7E9F5177A3C294D4462299");
		// The signature is r | s, 32 bytes each, so flipping the low bit of the last byte changes
		// s only.
		byte[] hash = new HashCrypto().hash(HashCrypto.SHA256, "sample".getBytes());
		byte[] sig = h("EFD48B2AACB6A8FD1140DD9CD45E81D69D2C877B56AAF991C34D0EA84EAF3716"
				+ "F7CB1C942D657C41D436C7A1B6E29F65F3E900DBB9AFF4064DC4AB2F843ACDA8");
		assertTrue(ecc.verify(pub, hash, sig));
		sig[63] ^= 1;
		assertFalse(ecc.verify(pub, hash, sig));

		byte[] prv = h("C9AFA9D845BA75166B5C215767B1D6934E50C3DB36E89B127B8A622B120F6721");
		// The new signature is checked by verification rather than by its bytes, so the test does
		// not depend on how the nonce is chosen.
		assertTrue(ecc.verify(pub, hash, ecc.sign(prv, hash)));
		// A pair is the 32-byte private key followed by the 64-byte public x|y.
		byte[] pair = ecc.generateKeyPair();
		assertEquals(96, pair.length);
		assertTrue(ecc.verify(part(pair, 32, 64), hash, ecc.sign(part(pair, 0, 32), hash)));
		// A signature made with a different private key must fail against the new public key.
		assertFalse(ecc.verify(part(pair, 32, 64), hash, ecc.sign(prv, hash)));
	}

	@Test
	public void ecdhNistCavs() throws Exception {
		ECCCrypto ecc = new ECCCrypto(ECCCrypto.secp256r1);
		byte[] peer = h("700C48F77F56584C5CC632CA65640DB91B6BACCE3A4DF6B42CE7CC838833D287"
				+ "DB71E509E3FD9B060DDB20BA5C51DCC5948D46FBF640DFE0441782CAB85FA4AC");
		byte[] self = h("7D7DC5F71EB29DDAF80D6214632EEAE03D9058AF1FB6D22ED80BADB62BC1A534");
		// agreement takes the peer's public key and one's own private key and returns the 32-byte
		// shared x-coordinate.
		assertEquals("46FC62106420FF012E54A434FBDD2D25CCC5852060561E68040DD7778997BD7B",
				Bytes.bytes2hex(ecc.agreement(peer, self)));
		byte[] a = ecc.generateKeyPair(), b = ecc.generateKeyPair();
		// Each side pairs its own private key with the other's public key, so both orders must
		// give the same secret.
		assertArrayEquals(ecc.agreement(part(b, 32, 64), part(a, 0, 32)), ecc.agreement(part(a, 32, 64), part(b, 0, 32)));
		// x([379]G) has a leading zero byte
		byte[] g = h("6B17D1F2E12C4247F8BCE6E563A440F277037D812DEB33A0F4A13945D898C296"
				+ "4FE342E2FE1A7F9B8EE7EB4A7C0F9E162BCE33576B315ECECBB6406837BF51F5");
		// A result trimmed like BigInteger.toByteArray would be 31 bytes here, so agreement must
		// keep the fixed 32-byte width.
		assertEquals("005543894AF3D00ED7D740ABDBD75C96B06877B787DB5F70EEA78B90A8D7C00A",
				Bytes.bytes2hex(ecc.agreement(g, h("000000000000000000000000000000000000000000000000000000000000017B"))));
	}

	@Test
	public void curveOf521Bits() throws Exception {
		ECCCrypto ecc = new ECCCrypto("secp521r1");
		// A 521-bit value needs ceil(521/8) = 66 bytes, so pairs split at 66 and 132, and the
		// all-zero hash is given the same 66 bytes.
		byte[] a = ecc.generateKeyPair(), b = ecc.generateKeyPair(), hash = new byte[66];
		assertEquals(66 * 3, a.length);
		assertTrue(ecc.verify(part(a, 66, 132), hash, ecc.sign(part(a, 0, 66), hash)));
		assertArrayEquals(ecc.agreement(part(b, 66, 132), part(a, 0, 66)), ecc.agreement(part(a, 66, 132), part(b, 0, 66)));
	}

	@Test
	public void eccParameterChecks() {
		ECCCrypto ecc = new ECCCrypto(ECCCrypto.secp256r1);
		byte[] b32 = new byte[32], b64 = new byte[64];
		// One bad argument each: a 64-byte private key, a 48-byte hash, a 32-byte public key, a
		// 32-byte signature, a null private key, a 32-byte peer key.
		call(() -> ecc.sign(b64, b32));
		call(() -> ecc.sign(b32, new byte[48]));
		call(() -> ecc.verify(b32, b32, b64));
		call(() -> ecc.verify(b64, b32, b32));
		call(() -> ecc.agreement(b64, null));
		call(() -> ecc.agreement(b32, b32));
	}
}
