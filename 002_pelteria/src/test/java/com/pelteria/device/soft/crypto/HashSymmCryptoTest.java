/*
 * Checks the software hash and block-cipher classes against fixed hex vectors. Each digest
 * algorithm number from MD5 to SHA512 is hashed over "abc" and compared in order. Each row of
 * VECTORS is encrypted and decrypted in every mode it lists. A third test feeds bad combinations
 * of algorithm, mode, key, IV and data, and requires ParameterException from both directions. It
 * also requires ParameterException from getInstance for an unknown algorithm. The expected hex is
 * upper case, so the string comparisons pass only if Bytes.bytes2hex emits upper case.
 */
package com.pelteria.device.soft.crypto;

import static org.junit.Assert.*;

import com.pelteria.util.Bytes;

import org.junit.Test;

/**
 * HashCrypto and SymmCrypto against published vectors: RFC 1321 and FIPS 180 ("abc"), FIPS 81 (DES),
 * SP 800-67 (3DES ECB), SP 800-38A (AES); 3DES CBC/CFB/OFB, two-key 3DES and SM4 CBC as
 * the openssl command computes them.
 */
public class HashSymmCryptoTest {

	/**
	 * Decodes hex with Bytes.hex2bytes; the empty IV entry of a VECTORS row also goes through
	 * here.
	 */
	static byte[] h(String hex) {
		return Bytes.hex2bytes(hex);
	}

	@Test
	public void hashAbc() throws Exception {
		HashCrypto c = new HashCrypto();
		byte[] abc = "abc".getBytes();
		// Read as want[algo - 1], so MD5 must be numbered 1 and the order must follow the
		// HashCrypto constants; the digests grow 16, 20, 28, 32, 48 and 64 bytes (32 to 128 hex
		// digits).
		String[] want = { "900150983CD24FB0D6963F7D28E17F72", "A9993E364706816ABA3E25717850C26C9CD0D89D",
				"23097D223405D8228642A477BDA255B32AADBCE4BDA0B3F7E36C9DA7",
				"BA7816BF8F01CFEA414140DE5DAE2223B00361A396177A9CB410FF61F20015AD",
				"CB00753F45A35E8BB5A03D699AC65007272C32AB0EDED1631A8B605A43FF5BED8086072BA1E7CC2358BAECA134C825A7",
				"DDAF35A193617ABACC417349AE20413112E6FA4E89A97EA20A9EEEE64B55D39A2192992A274FC1A836BA3C23A3FEEBBD454D4423643CE80E2A9AC94FA54CA49F" };
		for (int algo = HashCrypto.MD5; algo <= HashCrypto.SHA512; algo++) {
			assertEquals(want[algo - 1], Bytes.bytes2hex(c.hash(algo, abc)));
		}
		// Algorithm number 7, outside this table, must give null rather than throw.
		assertNull(c.hash(7, abc));
	}

	/** {algo, key, iv, plain, ECB, CBC, CFB, OFB}; an empty iv entry means the mode is not listed. */
	static final String[][] VECTORS = {
		{ "10", "0123456789ABCDEF", "1234567890ABCDEF", "4E6F77206973207468652074696D6520666F7220616C6C20",
			"3FA40E8A984D48156A271787AB8883F9893D51EC4B563B53", "E5C7CDDE872BF27C43E934008C389C0F683788499A7C05F6",
			"F3096249C7F46E51A69E839B1A92F78403467133898EA622", "F3096249C7F46E5135F24A242EEB3D3F3D6D5BE3255AF8C3" },
		{ "11", "0123456789ABCDEF23456789ABCDEF01456789ABCDEF0123", "1234567890ABCDEF",
			"54686520717566636B2062726F776E20666F78206A756D70",
			"A826FD8CE53B855FCCE21C8112256FE668D5C05DD9B6B900", "38413D4BA2325CF1141F707471AC2CED57DB530F0123B5AC",
			"F479D55C02165516DED179420F7CA8621E622C178B498156", "F479D55C0216551699CF2306047C850787E280F9E73FB9D9" },
		{ "11", "0123456789ABCDEF23456789ABCDEF01", "", "54686520717566636B2062726F776E20666F78206A756D70",
			"C44862F70CF2FBDC9077D0909FA91B884CABD61FC58E0CBB", null, null, null },
		{ "12", "2B7E151628AED2A6ABF7158809CF4F3C", "000102030405060708090A0B0C0D0E0F",
			"6BC1BEE22E409F96E93D7E117393172AAE2D8A571E03AC9C9EB76FAC45AF8E51",
			"3AD77BB40D7A3660A89ECAF32466EF97F5D3D58503B9699DE785895A96FDBAAF",
			"7649ABAC8119B246CEE98E9B12E9197D5086CB9B507219EE95DB113A917678B2",
			"3B3FD92EB72DAD20333449F8E83CFB4AC8A64537A0B3A93FCDE3CDAD9F1CE58B",
			"3B3FD92EB72DAD20333449F8E83CFB4A7789508D16918F03F53C52DAC54ED825" },
		{ "13", "0123456789ABCDEFFEDCBA9876543210", "000102030405060708090A0B0C0D0E0F",
			"AAAAAAAABBBBBBBBCCCCCCCCDDDDDDDDEEEEEEEEFFFFFFFFAAAAAAAABBBBBBBB", null,
			"78EBB11CC40B0A48312AAEB2040244CB4CB7016951909226979B0D15DC6A8F6D", null, null },
	};

	@Test
	public void symmetricModes() throws Exception {
		// v[4 + mode] picks the expected ciphertext, so the mode constants ECB, CBC, CFB and OFB
		// must be 0 to 3 in that column order; e.g. CBC = 1 reads v[5].
		for (String[] v : VECTORS) {
			SymmCrypto c = SymmCrypto.getInstance(Integer.parseInt(v[0]));
			// ivCopy is taken before any call so the check below can see that encrypt and decrypt
			// leave the caller's IV array unchanged; an empty IV entry decodes to a zero-length
			// array and only ECB runs for that row.
			byte[] key = h(v[1]), iv = h(v[2]), plain = h(v[3]), ivCopy = iv.clone();
			for (int mode = SymmCrypto.ECB; mode <= SymmCrypto.OFB; mode++) {
				// A null column skips that mode; the row with a 16-byte algorithm-11 key lists
				// only ECB, and row 13 lists only CBC.
				if (v[4 + mode] == null) {
					continue;
				}
				// Assertion label such as "12/1" for the algorithm-12 row in CBC, so a failure
				// names both row and mode.
				String at = v[0] + "/" + mode;
				byte[] cipher = c.encrypt(mode, key, iv, plain);
				assertEquals(at, v[4 + mode], Bytes.bytes2hex(cipher));
				// Ciphertext and plaintext hex have equal lengths (e.g. 48 digits, 24 bytes, for
				// the 8-byte-key rows), so no padding is added and decryption must return the
				// exact input.
				assertArrayEquals(at, plain, c.decrypt(mode, key, iv, cipher));
				// If a mode advanced the IV in place, the next mode of the same row would start
				// from a changed IV; this check catches it at the mode that did it.
				assertArrayEquals(at, ivCopy, iv);
			}
		}
	}

	@Test
	public void symmetricParameterChecks() throws Exception {
		// All-zero arrays suffice because only lengths, nulls and numbers are under test.
		byte[] k8 = new byte[8], k16 = new byte[16], b16 = new byte[16];
		// Each row breaks one rule, e.g. {10, 1, k8, k16, b16} gives algorithm 10 a 16-byte IV
		// where its vector used 8, {10, 0, k8, null, new byte[12]} gives 12 bytes of data, not a
		// multiple of 8, and mode 4 is one past OFB.
		Object[][] bad = { // algo, mode, key, iv, data
			{ 10, 4, k8, k8, b16 }, { 10, 0, k16, null, b16 }, { 10, 1, k8, null, b16 }, { 10, 1, k8, k16, b16 },
			{ 10, 0, k8, null, new byte[12] }, { 10, 0, null, null, b16 }, { 10, 0, k8, null, null },
			{ 11, 0, new byte[8], null, b16 }, { 12, 0, new byte[20], null, b16 }, { 12, 1, k16, k8, b16 },
			{ 12, 0, k16, null, new byte[8] }, { 13, 4, k16, k16, b16 }, { 13, 0, k8, null, b16 },
			{ 13, 1, k16, null, b16 }, { 13, 0, k16, null, new byte[8] } };
		for (Object[] b : bad) {
			SymmCrypto c = SymmCrypto.getInstance((Integer) b[0]);
			// Both directions must reject every row, so a check present only in encrypt or only in
			// decrypt fails the test.
			for (boolean enc : new boolean[] { true, false }) {
				try {
					if (enc) {
						c.encrypt((Integer) b[1], (byte[]) b[2], (byte[]) b[3], (byte[]) b[4]);
					} else {
						c.decrypt((Integer) b[1], (byte[]) b[2], (byte[]) b[3], (byte[]) b[4]);
					}
					// Reached only when nothing was thrown; the message prints the row's numbers.
					fail(java.util.Arrays.toString(b));
				} catch (ParameterException expected) {
				}
			}
		}
		try {
			// 14 is one past the highest algorithm number used here, and even creating it must be
			// rejected.
			SymmCrypto.getInstance(14);
			fail();
		} catch (ParameterException expected) {
		}
	}
}
