/*
 * Tests the software device as the factories return it when no box configuration is present. Keys
 * live in a file that setUp deletes and names through a security property before either factory is
 * called, so each run starts empty. The tests cover random data, SM2 signing, encryption and key
 * agreement, RSA of two sizes, six symmetric modes, key status, certificates, import, backup and
 * restore, and error messages for bad input. Key indexes are shared state in that file, and no two
 * tests use the same index.
 */
package com.pelteria.device.soft;

import static org.junit.Assert.*;

import com.pelteria.device.MGRFactory;
import com.pelteria.device.SDSFactory;
import com.pelteria.device.bean.SM2refCipher;
import com.pelteria.device.bean.SM2refKeyPair;
import com.pelteria.device.bean.SM2refSignature;
import com.pelteria.device.crypto.CryptoException;
import com.pelteria.device.crypto.ISDSCrypto;
import com.pelteria.device.crypto.ISDSManager;
import com.pelteria.device.soft.dat.Storage;
import com.pelteria.jce.provider.JKunitrustProvider;
import com.pelteria.util.Bytes;

import org.bouncycastle.jce.X509Principal;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;

/**
 * The SOFT device as a caller gets it: SDSFactory.getInstance() and MGRFactory.getInstance() with no
 * cbox.ini, keys in the file named by the security property SOFT_HSM_KEY_PATH.
 */
public class SoftDeviceTest {

	static ISDSCrypto crypto;
	static ISDSManager manager;

	@BeforeClass
	public static void setUp() throws Exception {
		// Deleting the file first means no key from an earlier run is present.
		File keys = new File("target/soft-device-test.dat");
		keys.delete();
		Security.setProperty("SOFT_HSM_KEY_PATH", keys.getPath());
		Security.addProvider(new JKunitrustProvider());
		crypto = SDSFactory.getInstance();
		manager = MGRFactory.getInstance();
	}

	@Test
	public void random() throws Exception {
		// 9000 bytes are drawn twice, and the two draws must differ.
		byte[] a = crypto.generateRandom(9000);
		assertEquals(9000, a.length);
		assertFalse(Arrays.equals(a, crypto.generateRandom(9000)));
	}

	@Test
	public void sm2SignVerifyEncryptDecrypt() throws Exception {
		manager.generateSm2KeyPair(1);
		byte[] digest = crypto.generateRandom(32);
		SM2refSignature sig = crypto.sm2Sign(1, digest);
		// The signature verifies both by key index and against the exported public key; flipping
		// one digest bit then makes it fail.
		assertTrue(crypto.sm2Verify(1, digest, sig));
		assertTrue(crypto.sm2Verify(crypto.getSM2PublicKey(1), digest, sig));
		digest[0] ^= 1;
		assertFalse(crypto.sm2Verify(1, digest, sig));

		byte[] plain = "SM2 encryption through the SOFT device".getBytes();
		SM2refCipher cipher = crypto.sm2Encrypt(1, plain);
		// The C part of the SM2 ciphertext has the plaintext's length.
		assertEquals(plain.length, cipher.getCLength());
		assertArrayEquals(plain, crypto.sm2Decrypt(1, cipher));
	}

	@Test
	public void sm2KeyAgreement() throws Exception {
		// a and b are each side's own pair, and ta and tb are the pairs for one exchange.
		SM2refKeyPair a = crypto.generateSM2KeyPair(256), ta = crypto.generateSM2KeyPair(256);
		SM2refKeyPair b = crypto.generateSM2KeyPair(256), tb = crypto.generateSM2KeyPair(256);
		// The initiator (true) and responder (false) pass mirrored arguments, and both must derive
		// the same 16-byte key.
		byte[] ka = crypto.agreement(true, 16, a.getPrivateKey(), a.getPublicKey(), ta.getPrivateKey(),
				ta.getPublicKey(), b.getPublicKey(), tb.getPublicKey());
		byte[] kb = crypto.agreement(false, 16, b.getPrivateKey(), b.getPublicKey(), tb.getPrivateKey(),
				tb.getPublicKey(), a.getPublicKey(), ta.getPublicKey());
		assertEquals(16, ka.length);
		assertArrayEquals(ka, kb);
	}

	@Test
	public void rsaKeysOfEachSize() throws Exception {
		// The two sizes go to indexes 10 and 11, giving moduli of 128 and 192 bytes.
		int[] sizes = { 1024, 1536 };
		for (int i = 0; i < sizes.length; i++) {
			int index = 10 + i;
			manager.generateRsaKeyPair(index, sizes[i]);
			assertEquals(sizes[i], crypto.getRSAPublicKey(index).getBits());
			// The input is as long as the modulus but mostly zero, with bytes 5 and last set, so
			// it is below n and not trivial.
			byte[] input = new byte[sizes[i] / 8];
			input[input.length - 1] = 42;
			input[5] = 7;
			byte[] signed = crypto.rsaPrivateKeyOperation(index, input);
			assertFalse(Arrays.equals(input, signed));
			// Comparing as unsigned numbers makes the check independent of leading zero bytes in
			// the recovered value.
			assertEquals(new BigInteger(1, input), new BigInteger(1, crypto.rsaPublicKeyOperation(index, signed)));
			assertEquals(sizes[i], crypto.getKeyStatus(0x10000)[index - 1]);
		}
	}

	@Test
	public void symmetricEncryptDecrypt() throws Exception {
		// Each pair is an algorithm id and its key length; ids with low bit 1 are ECB, and the
		// others are CBC.
		int[][] algs = { { 0x401, 16 }, { 0x402, 16 }, { 0x1001, 24 }, { 0x1002, 24 }, { 0x2001, 16 }, { 0x2002, 16 } };
		// 48 bytes of 0x5A are a whole number of 8- and 16-byte blocks, and every block is equal.
		byte[] plain = new byte[48];
		Arrays.fill(plain, (byte) 0x5A);
		for (int[] alg : algs) {
			byte[] key = crypto.generateRandom(alg[1]);
			// The id shifted right by 12 is 1 only for 0x1001 and 0x1002, which get an 8-byte IV;
			// for example 0x402 >> 12 is 0 and 0x2001 >> 12 is 2, so both get 16.
			byte[] iv = crypto.generateRandom(alg[0] >> 12 == 1 ? 8 : 16);
			byte[] enc = crypto.encrypt(alg[0], key, iv, plain);
			assertEquals(plain.length, enc.length);
			// ECB repeats equal blocks, CBC does not
			int block = iv.length;
			// block is the IV length, so an ECB id must give equal first two blocks and a CBC id
			// must not.
			assertEquals((alg[0] & 1) == 1, Arrays.equals(Bytes.subbytes(enc, 0, block), Bytes.subbytes(enc, block, block)));
			assertArrayEquals(plain, crypto.decrypt(alg[0], key, iv, enc));
		}
		// SM4 ECB against the standard's example
		byte[] k = Bytes.hex2bytes("0123456789ABCDEFFEDCBA9876543210");
		// The key is also the plaintext, and the IV is null because ECB uses none.
		assertEquals("681EDF34D206965E86B3E94F536E4246", Bytes.bytes2hex(crypto.encrypt(0x401, k, null, k)));
	}

	@Test
	public void keyStatusAndStoredCertificates() throws Exception {
		manager.generateSm2KeyPair(3);
		int[] status = crypto.getKeyStatus(0x20000);
		assertEquals(256, status[2]);
		// The status array has at least 100 positions; an index with no key shows 0.
		assertEquals(0, status[99]);
		assertNull(crypto.getCertArrayBytes(4, 0x10000));

		Security.addProvider(new BouncyCastleProvider());
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(1024);
		KeyPair kp = kpg.generateKeyPair();
		X509V3CertificateGenerator gen = new X509V3CertificateGenerator();
		gen.setSerialNumber(BigInteger.TEN);
		gen.setIssuerDN(new X509Principal("CN=soft test"));
		gen.setSubjectDN(new X509Principal("CN=soft test"));
		// notBefore is a minute in the past, so the certificate is already valid when read.
		gen.setNotBefore(new Date(System.currentTimeMillis() - 60000));
		gen.setNotAfter(new Date(System.currentTimeMillis() + 3600000));
		gen.setPublicKey(kp.getPublic());
		gen.setSignatureAlgorithm("SHA256WithRSAEncryption");
		X509Certificate cert = gen.generate(kp.getPrivate(), "BC");
		// The certificate is stored through Storage directly and must then be found as an RSA
		// certificate (0x10000) at index 4, but not under 0x20000.
		new Storage().saveRSACerificate(4, cert);
		assertArrayEquals(cert.getEncoded(), crypto.getCertArrayBytes(4, 0x10000));
		assertNull(crypto.getCertArrayBytes(4, 0x20000));
	}

	@Test
	public void managerImportBackupRestore() throws Exception {
		SM2refKeyPair pair = crypto.generateSM2KeyPair(256);
		manager.sm2ImportKeyPair(20, pair.getPrivateKey(), pair.getPublicKey());
		byte[] digest = crypto.generateRandom(32);
		assertTrue(crypto.sm2Verify(pair.getPublicKey(), digest, crypto.sm2Sign(20, digest)));

		byte[] backup = manager.backup("11111111");
		// Read as ISO-8859-1, each byte maps to one character, so the check scans the whole backup
		// for that text.
		assertFalse(new String(backup, "ISO-8859-1").contains("20_SM2_key"));
		manager.generateSm2KeyPair(20);
		assertFalse(Arrays.equals(pair.getPublicKey().getX(), crypto.getSM2PublicKey(20).getX()));
		// A restore with the wrong password must throw and leave the newly generated key at 20 in
		// place.
		restoreFails("22222222", backup);
		assertFalse(Arrays.equals(pair.getPublicKey().getX(), crypto.getSM2PublicKey(20).getX()));
		manager.restore("11111111", backup);
		assertArrayEquals(pair.getPublicKey().getX(), crypto.getSM2PublicKey(20).getX());

		String path = Storage.KEY_DATA;
		// finally puts the real path back, so later tests still store their keys.
		Storage.KEY_DATA = "target"; // a folder: the key file cannot be written
		try {
			restoreFails("11111111", backup);
		} finally {
			Storage.KEY_DATA = path;
		}
	}

	/**
	 * Passes only if restore throws CryptoException.
	 */
	static void restoreFails(String password, byte[] backup) {
		try {
			manager.restore(password, backup);
			fail("restore reported success");
		} catch (CryptoException expected) {
		}
	}

	@Test
	public void missingKeyAndBadArguments() throws Exception {
		manager.generateSm2KeyPair(2);
		try {
			crypto.sm2Sign(99, new byte[32]);
			fail();
		} catch (CryptoException e) {
			assertEquals("内部SM2( 99号 )密钥不存在", e.getMessage());
		}
		byte[] key = new byte[16];
		// Each expected message pairs with the triple (key, IV, data) at the same position: no
		// key; no data; an 8-byte IV for a 16-byte block; 15 bytes of data.
		String[] expected = { "密钥为空", "输入数据为空", "初始化向量非分组长度", "输入数据非分组长度的整数倍" };
		byte[][][] args = { { null, null, new byte[16] }, { key, null, null }, { key, new byte[8], new byte[16] }, { key, null, new byte[15] } };
		for (int i = 0; i < args.length; i++) {
			try {
				crypto.encrypt(0x402, args[i][0], args[i][1], args[i][2]);
				fail(expected[i]);
			} catch (CryptoException e) {
				assertEquals(expected[i], e.getMessage());
			}
		}
		try {
			// Key index 0 is rejected with its own message before any key lookup.
			crypto.encrypt(0x402, 0, null, new byte[16]);
			fail();
		} catch (CryptoException e) {
			assertEquals("非法的密钥序号( 0 )", e.getMessage());
		}
	}
}
