/*
 * Runs SM3 over "abc" and SM4 over one block, comparing upper-case hex with fixed expected values.
 */
package com.pelteria.device.soft.crypto;

import static org.junit.Assert.*;

import com.pelteria.util.Bytes;

import org.junit.Test;

/**
 * SM3 (GB/T 32905) and SM4 (GB/T 32907) against the standards' first published examples.
 */
public class SM3SM4VectorsTest {

	@Test
	public void sm3Example() throws Exception {
		SM3Crypto sm3 = new SM3Crypto();
		assertEquals("66C7F0F462EEEDD9D1F2D46BDC10E4E24167C4875CF2F7A2297DA02B8F4BA8E0",
				Bytes.bytes2hex(sm3.doSm3("abc".getBytes())));
	}

	@Test
	public void sm4Example() throws Exception {
		byte[] k = Bytes.hex2bytes("0123456789ABCDEFFEDCBA9876543210");
		SymmCrypto sm4 = SymmCrypto.getInstance(SymmCrypto.SM4);
		// Mode 0 with a null IV is ECB; the key also serves as the one-block plaintext, and
		// decryption must restore it.
		byte[] c = sm4.encrypt(0, k, null, k);
		assertEquals("681EDF34D206965E86B3E94F536E4246", Bytes.bytes2hex(c));
		assertArrayEquals(k, sm4.decrypt(0, k, null, c));
	}
}
