package com.pelteria.device.soft.crypto;

import static org.junit.Assert.*;

import com.pelteria.util.Bytes;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;

/**
 * SM2Crypto and SM3Crypto's Z value against OpenSSL 3: a key made by `openssl genpkey -algorithm EC
 * -pkeyopt ec_paramgen_curve:SM2`, its signature of "message digest" from `openssl dgst -sm3 -sign
 * -sigopt distid:1234567812345678`, and its ciphertext of "encryption standard" from `openssl pkeyutl
 * -encrypt` (DER x, y, C3, C2). Then the key agreement (Sender/Recevier) and TestAgree.main.
 */
public class SM2CryptoTest {

	static final byte[] D = h("7F3155800D2252AF2DD20130624BBC2DADC9B1702FD21FC7A666D9672E3D96BD");
	static final byte[] PUB = h("1408C18AF4C0F3E1827CB7FD5A6922C0DB8588C1F028CD615829460AC256AB51"
			+ "86F84D59B100FA94911462C8A4B101D0441BB4898A634F4BA044E7078885F639");
	static final byte[] ID = "1234567812345678".getBytes();

	static byte[] h(String hex) {
		return Bytes.hex2bytes(hex);
	}

	static byte[] part(byte[] b, int off, int len) {
		return Arrays.copyOfRange(b, off, off + len);
	}

	@Test
	public void opensslSignatureVerifies() throws Exception {
		SM3Crypto sm3 = new SM3Crypto();
		byte[] msg = "message digest".getBytes();
		byte[] e = sm3.doSm3WithID(PUB, ID, msg);
		assertArrayEquals(sm3.doSm3(Bytes.catbytes(sm3.doZa(PUB, ID), msg)), e);
		byte[] sig = h("F626EE3D9BD24E0AA38D407DA5D31CA853A6FB33CB508EEC77A5ECCBA3C86E4B"
				+ "1109759AD4DBDB8BC60DF747791302C758B94EEC5C541AFAEEEDAA09A361B930");
		SM2Crypto sm2 = new SM2Crypto();
		assertTrue(sm2.verify(PUB, e, sig));
		assertFalse(sm2.verify(PUB, sm3.doSm3WithID(PUB, "1234567812345679".getBytes(), msg), sig));
		assertTrue(sm2.verify(PUB, e, sm2.sign(D, e)));
		byte[] pair = sm2.generateKeyPair();
		assertFalse(sm2.verify(part(pair, 32, 64), e, sm2.sign(D, e)));
		assertTrue(sm2.verify(part(pair, 32, 64), e, sm2.sign(part(pair, 0, 32), e)));
	}

	@Test
	public void opensslCiphertextDecrypts() throws Exception {
		// C1 = x | y, C2, C3 as SM2Crypto lays them out
		byte[] cipher = h("6C5AB2793751E18BE8E3AA4440DA6C1DF9269B38BAADE76E0CB5529421BE3CDE"
				+ "2720A55BC1F63A46DDCF67C5971E1568AF10EEEB2A0AF7DFA262E45474DA390B" + "A91BC3E3030F3F61A3EAF76A0D313C2DA21383"
				+ "912D1D765B8499BDF308AE16E597ED58BF7332CEF8E510BE8E1050D5F021EDED");
		SM2Crypto sm2 = new SM2Crypto();
		assertEquals("encryption standard", new String(sm2.decrypt(D, cipher)));
		byte[] plain = new byte[100];
		plain[3] = 1;
		byte[] c = sm2.encrypt(PUB, plain);
		assertEquals(196, c.length);
		assertArrayEquals(plain, sm2.decrypt(D, c));
		c[70] ^= 1;
		try {
			sm2.decrypt(D, c);
			fail();
		} catch (RuntimeException expected) {
		}
	}

	@Test
	public void parameterChecks() {
		SM2Crypto sm2 = new SM2Crypto();
		SM3Crypto sm3 = new SM3Crypto();
		byte[] b32 = new byte[32], b64 = new byte[64];
		RSAECCCryptoTest.call(() -> sm2.sign(b64, b32));
		RSAECCCryptoTest.call(() -> sm2.sign(b32, b64));
		RSAECCCryptoTest.call(() -> sm2.verify(b32, b32, b64));
		RSAECCCryptoTest.call(() -> sm2.verify(b64, b32, b32));
		RSAECCCryptoTest.call(() -> sm2.encrypt(b32, b32));
		RSAECCCryptoTest.call(() -> sm2.decrypt(b32, new byte[95]));
		RSAECCCryptoTest.call(() -> sm2.getSender(b32, b32, b32, b64));
		RSAECCCryptoTest.call(() -> sm2.getReceiver(b64, b64, b32, b64));
		RSAECCCryptoTest.call(() -> sm3.doZa(new byte[65], ID));
		RSAECCCryptoTest.call(() -> sm3.doSm3WithID(b64, null, b32));
	}

	@Test
	public void keyAgreement() throws Exception {
		SM2Crypto sm2 = new SM2Crypto();
		byte[] a = sm2.generateKeyPair(), ta = sm2.generateKeyPair(), b = sm2.generateKeyPair(), tb = sm2.generateKeyPair();
		SM2Crypto.Sender sender = sm2.getSender(part(a, 0, 32), part(a, 32, 64), part(ta, 0, 32), part(ta, 32, 64));
		SM2Crypto.Recevier receiver = sm2.getReceiver(part(b, 0, 32), part(b, 32, 64), part(tb, 0, 32), part(tb, 32, 64));
		assertArrayEquals(part(ta, 32, 64), sender.getTempPubk());

		byte[] kb = receiver.agree(48, part(a, 32, 64), sender.getTempPubk());
		byte[] ka = sender.agree(48, part(b, 32, 64), receiver.getTempPubk());
		assertEquals(48, ka.length);
		assertArrayEquals(ka, kb);
		assertTrue(sender.verify(receiver.getPeerVerifySm3()));
		assertTrue(receiver.verify(sender.getPeerVerifySm3()));
		assertFalse(sender.verify(sender.getPeerVerifySm3()));

		byte[] idA = "alice@example".getBytes(), idB = "bob".getBytes();
		kb = receiver.agree(16, part(a, 32, 64), sender.getTempPubk(), idB, idA);
		ka = sender.agree(16, part(b, 32, 64), receiver.getTempPubk(), idA, idB);
		assertArrayEquals(ka, kb);
		assertTrue(sender.verify(receiver.getPeerVerifySm3()) && receiver.verify(sender.getPeerVerifySm3()));
		// each side must name the other with the ID the other uses for itself
		kb = receiver.agree(16, part(a, 32, 64), sender.getTempPubk(), idB, idB);
		assertFalse(Arrays.equals(ka, kb));
		assertFalse(receiver.verify(sender.getPeerVerifySm3()));
	}

	/**
	 * TestAgree.main runs its fixed keys (runFixedKeysWithIds: IDs "12345678", klen 16); the expected key was computed
	 * apart, by a GB/T 32918.3 script written for this check (Python, SM3 from OpenSSL).
	 */
	@Test
	public void testAgreeMain() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		try {
			TestAgree.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		assertTrue(buf.toString(), buf.toString().contains("keyA: 75987BD8583542EA1723463849F83139"));
	}
}
