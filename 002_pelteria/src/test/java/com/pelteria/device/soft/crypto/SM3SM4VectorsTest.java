package com.pelteria.device.soft.crypto;

import static org.junit.Assert.*;

import com.pelteria.crypto.digests.SM3Digest;
import com.pelteria.util.Bytes;

import org.junit.Test;

/**
 * SM3 (GB/T 32905) and SM4 (GB/T 32907) against the standards' published examples.
 */
public class SM3SM4VectorsTest {

	@Test
	public void sm3Examples() throws Exception {
		SM3Crypto sm3 = new SM3Crypto();
		assertEquals("66C7F0F462EEEDD9D1F2D46BDC10E4E24167C4875CF2F7A2297DA02B8F4BA8E0",
				Bytes.bytes2hex(sm3.doSm3("abc".getBytes())));
		byte[] m = "abcdabcdabcdabcdabcdabcdabcdabcdabcdabcdabcdabcdabcdabcdabcdabcd".getBytes();
		assertEquals("DEBE9FF92275B8A138604889C18E5A4D6FDB70E5387E5765293DCBA39C0C5732", Bytes.bytes2hex(sm3.doSm3(m)));
		SM3Digest digest = new SM3Digest();
		digest.update(m, 0, 10);
		digest.update(m, 10, m.length - 10);
		byte[] out = new byte[32];
		digest.doFinal(out, 0);
		assertEquals("DEBE9FF92275B8A138604889C18E5A4D6FDB70E5387E5765293DCBA39C0C5732", Bytes.bytes2hex(out));
	}

	@Test
	public void sm4Examples() throws Exception {
		byte[] k = Bytes.hex2bytes("0123456789ABCDEFFEDCBA9876543210");
		SymmCrypto sm4 = SymmCrypto.getInstance(SymmCrypto.SM4);
		byte[] c = sm4.encrypt(0, k, null, k);
		assertEquals("681EDF34D206965E86B3E94F536E4246", Bytes.bytes2hex(c));
		assertArrayEquals(k, sm4.decrypt(0, k, null, c));
		// the standard's second example: 1,000,000 encryptions under the same key
		for (int i = 0; i < 1000000; i++) {
			c = sm4.encrypt(0, k, null, i == 0 ? k : c);
		}
		assertEquals("595298C7C6FD271F0402F804C33D3F66", Bytes.bytes2hex(c));
	}
}
