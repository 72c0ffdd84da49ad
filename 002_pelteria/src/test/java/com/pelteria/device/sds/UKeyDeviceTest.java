/*
 * Drives the token-backed device through three handles that open() creates once and that all reach
 * the same enumerated token: the ISDSCrypto and ISDSManager from the factories, and a direct
 * UKeyDevice. Each test generates or imports a key, reads back the public part, and checks the
 * token's output against an independent verifier (SoftDevice or the JDK). Private-key operations
 * run after a login with PIN in the same test. Key indexes, the PIN and files written through
 * UKeyProc stay on the token between tests, and no two tests use the same key index. show() prints
 * one line per job with its input and output.
 */
package com.pelteria.device.sds;

import static org.junit.Assert.*;

import com.pelteria.device.MGRFactory;
import com.pelteria.device.SDSFactory;
import com.pelteria.device.bean.RSArefKeyPair;
import com.pelteria.device.bean.SM2refCipher;
import com.pelteria.device.bean.SM2refKeyPair;
import com.pelteria.device.bean.SM2refPublicKey;
import com.pelteria.device.bean.SM2refSignature;
import com.pelteria.device.bean.inf.IRSArefPublicKey;
import com.pelteria.device.crypto.CryptoException;
import com.pelteria.device.crypto.ISDSCrypto;
import com.pelteria.device.crypto.ISDSManager;
import com.pelteria.device.sds.jkukey.Apdu;
import com.pelteria.device.sds.jkukey.Container;
import com.pelteria.device.sds.jkukey.DES3Utils;
import com.pelteria.device.sds.jkukey.JKException;
import com.pelteria.device.sds.jkukey.conn.UKeyConn;
import com.pelteria.device.sds.jkukey.conn.UKeyMgr;
import com.pelteria.device.sds.jkukey.proc.UKeyProc;
import com.pelteria.device.soft.SoftDevice;
import com.pelteria.device.soft.sm3.SM3;
import com.pelteria.util.ByteUtil;

import org.bouncycastle.jce.X509Principal;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * The desktop UKEY device against the stand-in token stubs/jkcomm (jna.library.path and JKCOMM_DIR
 * come from the surefire settings): one test per job through SDSFactory/MGRFactory/UKeyDevice, and
 * the rules they rest on.
 */
public class UKeyDeviceTest {

	/**
	 * The PIN the token accepts; changePin sets it back at its end so every other test can still
	 * log in with it.
	 */
	static final byte[] PIN = "123456".getBytes();
	/**
	 * These three static handles are filled by open() before any test runs and are shared by all
	 * tests.
	 */
	static ISDSCrypto crypto;
	static ISDSManager manager;
	static UKeyDevice ukey;

	@BeforeClass
	public static void open() throws Exception {
		// With a null argument the factories return the token-backed classes, as enumerateAndOpen
		// asserts with instanceof.
		crypto = SDSFactory.getInstance(null);
		manager = MGRFactory.getInstance(null);
		ukey = new UKeyDevice(null);
	}

	@Test
	public void enumerateAndOpen() throws Exception {
		// Exactly one token is expected to be attached.
		List<UKeyConn> list = UKeyMgr.getInstance(null).enumToken(null);
		assertEquals(1, list.size());
		assertTrue(crypto instanceof CryptoDevice);
		assertTrue(manager instanceof UKeyManager);
		show("enumerate/open", "SDSFactory.getInstance(null), MGRFactory.getInstance(null)", list.size() + " token, " + manager.getClass().getSimpleName());
	}

	@Test
	public void loginRightAndWrong() throws Exception {
		// The wrong PIN is tried first, so the test ends with the session logged in with the right
		// PIN.
		try {
			crypto.login("654321".getBytes());
			fail("wrong PIN accepted");
		} catch (CryptoException expected) {
			show("login", "654321", expected.getMessage());
		}
		crypto.login(PIN);
		show("login", "123456", "ok");
	}

	@Test
	public void changePin() throws Exception {
		byte[] other = "abcdef12".getBytes();
		ukey.login(PIN); // the session key that change() encrypts with comes from login
		// After the change from PIN to other, logging in with the old PIN must throw
		// CryptoException.
		ukey.change(1, PIN, other);
		try {
			ukey.login(PIN);
			fail("old PIN still accepted");
		} catch (CryptoException expected) {
		}
		// Logging in again with the new PIN gives change() a session key, and the PIN is then set
		// back so later tests can log in.
		ukey.login(other);
		ukey.change(1, other, PIN);
		ukey.login(PIN);
		show("change PIN", "123456 -> abcdef12 -> 123456", "old PIN refused, new PIN accepted");
	}

	@Test
	public void random() throws Exception {
		byte[] a = crypto.generateRandom(21);
		assertEquals(21, a.length);
		// Two 21-byte draws must differ; an accidental match is about one chance in 2^168.
		assertFalse(Arrays.equals(a, crypto.generateRandom(21)));
		show("random", 21, a);
	}

	@Test
	public void sm2GenerateSignDecrypt() throws Exception {
		// The key pair at index 2 is generated through the manager before any login in this test.
		manager.generateSm2KeyPair(2);
		crypto.login(PIN);
		SM2refPublicKey pub = crypto.getSM2PublicKey(2);
		byte[] digest = crypto.generateRandom(32);
		SM2refSignature sig = crypto.sm2Sign(2, digest);
		// A separate software verifier accepts the token's signature under the exported public
		// key, which shows the signature is plain SM2 over the given digest.
		assertTrue(new SoftDevice().sm2Verify(pub, digest, sig));
		// Flipping the lowest bit of the first digest byte must make the same signature fail.
		digest[0] ^= 1;
		assertFalse(new SoftDevice().sm2Verify(pub, digest, sig));
		show("SM2 keygen 2 + sign", digest, ByteUtil.catbytes(sig.getR(), sig.getS()));

		byte[] plain = "SM2 decryption on the token".getBytes();
		// Encryption uses the public key of index 2, and only the token's private key at that
		// index decrypts it.
		SM2refCipher cipher = crypto.sm2Encrypt(2, plain);
		assertArrayEquals(plain, crypto.sm2Decrypt(2, cipher));
		show("SM2 decrypt", cipher.encode(), new String(crypto.sm2Decrypt(2, cipher)));
	}

	@Test
	public void sm2Import() throws Exception {
		SM2refKeyPair kp = crypto.generateSM2KeyPair(256);
		// The pair is made outside the token and written into index 1, so the X coordinate read
		// back must equal the one generated.
		manager.sm2ImportKeyPair(1, kp.getPrivateKey(), kp.getPublicKey());
		assertArrayEquals(kp.getPublicKey().getX(), crypto.getSM2PublicKey(1).getX());
		crypto.login(PIN);
		byte[] digest = crypto.generateRandom(32);
		assertTrue(crypto.sm2Verify(kp.getPublicKey(), digest, crypto.sm2Sign(1, digest)));
		show("SM2 import 1", kp.getPublicKey().getX(), crypto.getSM2PublicKey(1).getX());
	}

	@Test
	public void rsaGenerateAndOperations() throws Exception {
		// A 2048-bit key gives a 256-byte modulus, so the message and the signature are 256 bytes
		// each.
		manager.generateRsaKeyPair(6, 2048);
		IRSArefPublicKey pub = crypto.getRSAPublicKey(6);
		assertEquals(2048, pub.getBits());
		byte[] m = crypto.generateRandom(256);
		// Clearing the first byte keeps the random message numerically below the modulus, whose
		// top bit is set at 2048 bits, so raw RSA returns it unchanged after the round trip.
		m[0] = 0;
		crypto.login(PIN);
		byte[] s = crypto.rsaPrivateKeyOperation(6, m);
		assertEquals(256, s.length);
		// Both the software public operation and the token's own public operation must recover m
		// from s.
		assertArrayEquals(m, new SoftDevice().rsaPublicKeyOperation(pub, s));
		assertArrayEquals(m, crypto.rsaPublicKeyOperation(6, s));
		show("RSA keygen 6 (2048) n", "", pub.getN());
		show("RSA private op", m, s);
	}

	@Test
	public void rsaImport() throws Exception {
		// A 1024-bit pair gives 128-byte inputs; only the private key is passed to the import, and
		// the token derives the public part whose N is compared.
		RSArefKeyPair kp = crypto.generateRSAKeyPair(1024);
		manager.rsaImportKeyPair(5, kp.getPrivateKey());
		assertArrayEquals(kp.getPublicKey().getN(), crypto.getRSAPublicKey(5).getN());
		byte[] m = crypto.generateRandom(128);
		m[0] = 0;
		crypto.login(PIN);
		byte[] s = crypto.rsaPrivateKeyOperation(5, m);
		assertArrayEquals(m, new SoftDevice().rsaPublicKeyOperation(kp.getPublicKey(), s));
		show("RSA import 5 + private op", m, s);
	}

	/** container 3 (key indexes 7 and 8): an RSA key in one half turns an SM2 container into RSA */
	@Test
	public void keyStatusFollowsContainerRecords() throws Exception {
		// getKeyStatus returns one size per key index at position index-1, so index 7 is at
		// position 6; 131072 (0x20000) lists SM2 keys, and an SM2 key shows 256.
		manager.generateSm2KeyPair(7);
		assertEquals(256, crypto.getKeyStatus(131072)[6]);
		manager.generateRsaKeyPair(8, 1024);
		// 65536 (0x10000) lists RSA sizes; after the RSA key at 8 the container counts as RSA, so
		// index 8 shows 1024 and index 7 shows 0 in both lists.
		int[] rsa = crypto.getKeyStatus(65536), sm2 = crypto.getKeyStatus(131072);
		assertEquals(1024, rsa[7]);
		assertEquals(0, rsa[6]);
		assertEquals(0, sm2[6]);
		assertEquals(0, sm2[7]);
		show("key status", "SM2 at 7, then RSA 1024 at 8", "RSA " + Arrays.toString(rsa) + " SM2 " + Arrays.toString(sm2));

		// A record for container 3 holding SM2 encodes to exactly sizeof() bytes, and its first 17
		// bytes must match the fixed hex string.
		byte[] rec = new Container(3, false, Container.ALGO_SM2, 1).encode();
		assertEquals(Container.sizeof(), rec.length);
		assertEquals("0103020100110612060506110712070507", hex(ByteUtil.subbytes(rec, 0, 17)));
		// Decoding the encoded record gives back index 3 and a 38-character container name.
		Container c = new Container(rec);
		assertEquals(3, c.getIndex());
		assertEquals(38, c.getContainerName().length());
	}

	@Test
	public void certificateRead() throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(1024);
		KeyPair kp = g.generateKeyPair();
		X509V3CertificateGenerator cg = new X509V3CertificateGenerator();
		cg.setSerialNumber(BigInteger.TEN);
		cg.setIssuerDN(new X509Principal("CN=ukey test"));
		cg.setSubjectDN(new X509Principal("CN=ukey test"));
		cg.setNotBefore(new Date());
		// 86400000 ms makes the self-signed certificate valid for one day from now.
		cg.setNotAfter(new Date(System.currentTimeMillis() + 86400000L));
		cg.setPublicKey(kp.getPublic());
		cg.setSignatureAlgorithm("SHA256WithRSA");
		byte[] der = cg.generate(kp.getPrivate()).getEncoded();

		UKeyMgr mgr = UKeyMgr.getInstance(null);
		UKeyConn conn = mgr.enumToken(null).get(0);
		assertTrue(mgr.openToken(conn));
		// The DER is written straight to file 05 01 through UKeyProc, and the device must then
		// return exactly those bytes for certificate index 2.
		new UKeyProc(conn).writeCert(new byte[]{5, 1}, der);
		assertArrayEquals(der, crypto.getCertArrayBytes(2, 0));
		show("certificate 2", der, crypto.getCertArrayBytes(2, 0));
	}

	@Test
	public void signXml() throws Exception {
		byte[] xml = "<doc><a>signed on the token</a></doc>".getBytes();
		manager.generateSm2KeyPair(4);
		manager.generateRsaKeyPair(3, 1024);
		// The XML signing calls below use the session that this login opens.
		ukey.login(PIN);

		// To check the signature, the test recomputes the SM3 digest itself: Z from the public key
		// and the default SM2 user ID, then the XML. The token's r||s must verify against that
		// digest.
		byte[] rs = ukey.sm2SignXml(4, 1, xml);
		SM2refPublicKey pub = ukey.getSM2PublicKey(4);
		SM3 sm3 = new SM3();
		sm3.initWithId(pub.getX(), pub.getY(), "1234567812345678".getBytes());
		sm3.update(xml, 0, xml.length);
		byte[] e = new byte[32];
		sm3.doFinal(e, 0);
		SM2refSignature sig = new SM2refSignature();
		// The raw r||s bytes from sm2SignXml are parsed into a signature object for sm2Verify.
		sig.decode(rs);
		assertTrue(ukey.sm2Verify(pub, e, sig));
		show("sm2SignXml(4, SM3)", new String(xml), rs);

		// The JDK verifies the result as SHA256withRSA over the raw XML, so this call produces a
		// standard PKCS#1 signature.
		byte[] s = ukey.rsaSignXml(3, 2, xml);
		IRSArefPublicKey rp = ukey.getRSAPublicKey(3);
		Signature v = Signature.getInstance("SHA256withRSA");
		v.initVerify(KeyFactory.getInstance("RSA").generatePublic(
				new RSAPublicKeySpec(new BigInteger(1, rp.getN()), new BigInteger(1, rp.getE()))));
		v.update(xml);
		assertTrue(v.verify(s));
		show("rsaSignXml(3, SHA256)", new String(xml), s);
	}

	/** CLA B4: the data becomes 3DES(session key, Lc||data||80 00..) and Lc its length, a reply comes back alike; B0 goes plain */
	@Test
	public void secureMessagingFraming() throws Exception {
		final ByteArrayOutputStream sent = new ByteArrayOutputStream();
		final byte[] sk = ByteUtil.hex2bytes("00112233445566778899AABBCCDDEEFF");
		// The connection records every command it is sent and answers each one with the same
		// encrypted reply, "abc" framed with a length byte, and status 0x9000.
		UKeyConn conn = new UKeyConn() {
			protected List<UKeyConn> enumToken(Object o) { return null; }
			protected boolean openToken() { return true; }
			protected boolean closeToken() { return true; }
			protected int sendCmd(ByteArrayOutputStream cmd, ByteArrayOutputStream out) throws Exception {
				sent.reset();
				cmd.writeTo(sent);
				// The reply block is a length byte 3, the data "abc", then 0x80 and zeros up to 8
				// bytes, one 3DES block.
				out.write(DES3Utils.encrypt(sk, new byte[]{3, 'a', 'b', 'c', (byte) 0x80, 0, 0, 0}));
				return 0x9000;
			}
		};
		// The transport key must be set before any B4 command; it takes the place of the session
		// key that login would set.
		conn.setTransKey(sk);
		// The 6-byte PIN becomes 1+6+1 = 8 bytes (Lc, data, 80), one 3DES block. So the sent Lc is
		// 08, and decrypting gives 06 313233343536 80. Status 0x9000 maps to return value 0.
		assertEquals(0, conn.procApdu(new Apdu().setCls(0xB4).setIns(0x20).setP2(1).setData(PIN)));
		byte[] cmd = sent.toByteArray();
		assertEquals("b420000108", hex(ByteUtil.subbytes(cmd, 0, 5)));
		assertEquals("0631323334353680", hex(DES3Utils.decrypt(sk, ByteUtil.subbytes(cmd, 5, 8))));

		// A B4 read with Le 4 and no data sends only the 5 header bytes, and the reply is
		// decrypted and unpadded to "abc".
		Apdu read = new Apdu().setCls(0xB4).setIns(0x36).setLe(4);
		conn.procApdu(read);
		assertEquals("b436000004", hex(sent.toByteArray()));
		assertEquals("abc", new String(read.getData()));

		// Class B0 sends header, Lc 02 and the two data bytes unencrypted.
		conn.procApdu(new Apdu().setCls(0xB0).setIns(0x33).setData(new byte[]{1, 2}));
		assertEquals("b0330000020102", hex(sent.toByteArray()));
	}

	/** a record file of two 200-byte records (size byte above 0x7F) has no record 2; a shorter label replaces a longer one */
	@Test
	public void recordFileAndLabel() throws Exception {
		UKeyMgr mgr = UKeyMgr.getInstance(null);
		UKeyConn conn = mgr.enumToken(null).get(0);
		assertTrue(mgr.openToken(conn));
		UKeyProc proc = new UKeyProc(conn);
		proc.selectFile(0, new byte[]{5, 7});
		// As a Java byte, 200 is -56, so the record size only comes out right if it is read
		// unsigned.
		proc.writeFile(0, new byte[]{2, 0, (byte) 200, 0, 0});
		byte[] rec = new byte[200];
		Arrays.fill(rec, (byte) 7);
		// Records 0 and 1 fill the two slots; index 2 must be refused on both write and read.
		proc.writeRecord(0, rec);
		proc.writeRecord(1, rec);
		assertArrayEquals(rec, proc.readRecord(1));
		try {
			proc.writeRecord(2, rec);
			fail("record 2 of 2 written");
		} catch (JKException expected) {
			// The refusal carries the code 0x80006A83 in the JKException.
			assertEquals(0x80006A83, expected.getCode());
		}
		try {
			proc.readRecord(2);
			fail("record 2 of 2 read");
		} catch (JKException expected) {
			assertEquals(0x80006A83, expected.getCode());
		}
		proc.setDevLabel("a longer label");
		// The shorter label must come back exactly, with no tail left over from the longer one.
		proc.setDevLabel("short");
		assertEquals("short", proc.getDevLabel());
		show("records of 200 bytes, label", "records 0..2, labels 'a longer label' then 'short'", "record 2 refused, label " + proc.getDevLabel());
	}

	static void show(String job, Object in, Object out) {
		System.out.println("[job] " + job + ": " + text(in) + " -> " + text(out));
	}

	/**
	 * Byte arrays print as their length and at most the first 40 hex digits (20 bytes), followed
	 * by "..". For example, a 32-byte digest shows 40 of its 64 digits.
	 */
	static String text(Object o) {
		if (!(o instanceof byte[])) {
			return String.valueOf(o);
		}
		String h = hex((byte[]) o);
		return ((byte[]) o).length + " bytes " + (h.length() > 40 ? h.substring(0, 40) + ".." : h);
	}

	/**
	 * Lowercase hex so the comparisons in the tests use lowercase literals.
	 */
	static String hex(byte[] b) {
		return ByteUtil.bytes2hex(b).toLowerCase();
	}
}
