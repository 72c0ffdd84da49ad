/*
 * Drives the JKunitrustJCE provider through the standard java.security and javax.crypto factories.
 * Certificates, a PKCS#12 store and a CFCASM2 key file are read from /jce resources made with
 * OpenSSL. SM2 signatures and ciphertexts from OpenSSL are checked. SM3, SM4, DESede, the SM2
 * cipher and RND are run as round trips, against fixed values or against SunJCE. The provider is
 * registered once before any test, and nearly every lookup names it through JCE. The SM2 constants
 * belong to sm2user.cer and tie the certificate, store and signing tests together.
 */
package com.pelteria.jce;

import static org.junit.Assert.*;

import com.pelteria.device.SDSFactory;
import com.pelteria.device.bean.SM2refPrivateKey;
import com.pelteria.device.bean.SM2refSignature;
import com.pelteria.jce.provider.JCESM2PrivateKey;
import com.pelteria.jce.provider.JCESM2PublicKey;
import com.pelteria.jce.provider.JKunitrustProvider;
import com.pelteria.util.CertUtil;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x509.X509CertificateStructure;
import org.bouncycastle.util.encoders.Hex;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.cert.CertStore;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The provider as the programs use it: added with Security.addProvider, services asked for by name.
 * Test data in src/test/resources/jce was made with the openssl command (OpenSSL 3).
 */
public class JKunitrustProviderTest {

	/**
	 * The provider name every lookup passes; it has to match the name JKunitrustProvider registers
	 * under.
	 */
	static final String JCE = "JKunitrustJCE";
	/**
	 * msg.sm2sig was made over these three bytes, so changing them breaks the OpenSSL signature
	 * test.
	 */
	static final byte[] MSG = "123".getBytes();
	// sm2user.cer's key, as `openssl pkey -text` prints it
	static final String SM2_D = "51c63c5b59531f2de883fb62cfa4316ca2da39c9fc30e912325a633d5a4fc5c1";
	/**
	 * Lower-case hex with no leading zero, the form BigInteger.toString(16) produces, so it
	 * compares directly with getAffineX.
	 */
	static final String SM2_X = "4e28fa10a87f124344e4f68806e8c7f2cf1e99ff8bb21c8ca8ae0457c7be1a01";

	@BeforeClass
	public static void addProviders() {
		// addProvider appends at the lowest priority, so calls that name no provider reach the
		// providers installed earlier first.
		Security.addProvider(new JKunitrustProvider());
	}

	static byte[] read(String name) throws Exception {
		// getResourceAsStream returns null for a missing resource, so a missing file fails here
		// with a NullPointerException.
		try (InputStream in = JKunitrustProviderTest.class.getResourceAsStream("/jce/" + name)) {
			return in.readAllBytes();
		}
	}

	static String hex(byte[] b) {
		return new String(Hex.encode(b));
	}

	static X509Certificate cert(String name) throws Exception {
		// With one byte array, CertUtil.builder is cast to a certificate; the two-argument form in
		// sm2Pkcs12 yields a KeyStore.
		return (X509Certificate) CertUtil.builder(read(name));
	}

	static boolean verify(String alg, java.security.PublicKey key, byte[] data, byte[] sig) throws Exception {
		// Naming the provider keeps each check on this provider even when another installed
		// provider offers the same algorithm.
		Signature s = Signature.getInstance(alg, JCE);
		s.initVerify(key);
		s.update(data);
		return s.verify(sig);
	}

	@Test
	public void certificates() throws Exception {
		X509Certificate sm2ca = cert("sm2ca.cer"), sm2 = cert("sm2user.cer");
		assertEquals("C=CN,O=Test,CN=SM2 User", sm2.getSubjectDN().getName());
		assertEquals("C=CN,O=Test,CN=SM2 Test CA", sm2.getIssuerDN().getName());
		assertEquals(BigInteger.valueOf(0x1234), sm2.getSerialNumber());
		assertEquals("SM3WithSM2", sm2.getSigAlgName());
		// The cast requires the provider to give its own SM2 key type for the certificate's key.
		JCESM2PublicKey pub = (JCESM2PublicKey) sm2.getPublicKey();
		assertEquals("SM2", pub.getAlgorithm());
		assertEquals(SM2_X, pub.getW().getAffineX().toString(16));
		// The key's encoding must equal the certificate's SubjectPublicKeyInfo, parsed separately
		// with Bouncy Castle, byte for byte.
		assertArrayEquals(new X509CertificateStructure((ASN1Sequence) ASN1Object.fromByteArray(sm2.getEncoded()))
				.getSubjectPublicKeyInfo().getDEREncoded(), pub.getEncoded());
		// The CA's key must verify the user certificate both with the provider named and through
		// the default lookup.
		sm2.verify(sm2ca.getPublicKey(), JCE);
		sm2.verify(sm2ca.getPublicKey());
		sm2ca.verify(sm2ca.getPublicKey(), JCE);

		try {
			// The user's own key did not sign this certificate; the test expects
			// InvalidKeyException here rather than a false result.
			sm2.verify(sm2.getPublicKey(), JCE);
			fail("SM2 certificate verified with its own key");
		} catch (InvalidKeyException expected) {
		}

		// Only the user certificate carries serial 0x1234, so the selector must drop the CA.
		CertStore store = CertStore.getInstance("Collection", new CollectionCertStoreParameters(Arrays.asList(sm2ca, sm2)), JCE);
		X509CertSelector sel = new X509CertSelector();
		sel.setSerialNumber(BigInteger.valueOf(0x1234));
		assertEquals(Collections.singletonList(sm2), store.getCertificates(sel));
	}

	@Test
	public void softSm2TestJob() throws Exception {
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("SM2", JCE);
		kpg.initialize(256);
		// The second pair supplies a foreign public key for the negative check.
		KeyPair kp = kpg.generateKeyPair(), other = kpg.generateKeyPair();
		Signature sign = Signature.getInstance("SM3WithSM2", JCE);
		sign.initSign(kp.getPrivate());
		sign.update(MSG);
		byte[] sig = sign.sign();
		assertTrue(verify("SM3WithSM2", kp.getPublic(), MSG, sig));
		// A changed message, and separately another key, must each make verification fail.
		assertFalse(verify("SM3WithSM2", kp.getPublic(), "124".getBytes(), sig));
		assertFalse(verify("SM3WithSM2", other.getPublic(), MSG, sig));
	}

	@Test
	public void sm2SignatureFromOpenssl() throws Exception {
		// openssl dgst -sm3 -sign sm2user.key -sigopt distid:1234567812345678 (message "123")
		assertTrue(verify("SM3WithSM2", cert("sm2user.cer").getPublicKey(), MSG, read("msg.sm2sig")));
		// The CA's key must reject the user's OpenSSL signature.
		assertFalse(verify("SM3WithSM2", cert("sm2ca.cer").getPublicKey(), MSG, read("msg.sm2sig")));
	}

	@Test
	public void sm2SignatureAs001Computes() throws Exception {
		// 001 SKFUkeyService: Z = SM3(ENTL || ID || a || b || xG || yG || x || y), the key signs SM3(Z || M),
		// the signature is DER r, s; SOF_VerifySignedData checks it with Signature SM3WithSM2.
		byte[] header = Hex.decode("0080" + hex("1234567812345678".getBytes())
				+ "FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF00000000FFFFFFFFFFFFFFFC"
				+ "28E9FA9E9D9F5E344D5A9E4BCF6509A7F39789F515AB8F92DDBCBD414D940E93"
				+ "32C4AE2C1F1981195F9904466A39C9948FE30BBFF2660BE1715A4589334C74C7"
				+ "BC3736A2F4F6779C59BDCEE36B692153D0A9877CC62A474002DF32E52139F0A0");
		JCESM2PublicKey pub = (JCESM2PublicKey) cert("sm2user.cer").getPublicKey();
		MessageDigest md = MessageDigest.getInstance("SM3", JCE);
		md.update(header);
		md.update(Hex.decode(SM2_X));
		// %064x pads y to 64 hex digits, 32 bytes, keeping leading zeros and adding no sign byte;
		// SM2_X has no leading zero, so it already decodes to 32 bytes.
		md.update(Hex.decode(String.format("%064x", pub.getY())));
		byte[] z = md.digest();
		// digest resets the SM3 instance, so z starts a fresh hash and digest(MSG) gives e = SM3(Z
		// || M).
		md.update(z);
		byte[] e = md.digest(MSG);
		// The device signs the precomputed e and returns raw r and s; the provider expects DER, so
		// they become a SEQUENCE of two positive INTEGERs.
		SM2refSignature rs = SDSFactory.getInstance().sm2Sign(new SM2refPrivateKey(Hex.decode(SM2_D)), e);
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(new DERInteger(new BigInteger(1, rs.getR())));
		v.add(new DERInteger(new BigInteger(1, rs.getS())));
		assertTrue(verify("SM3WithSM2", pub, MSG, new DERSequence(v).getEncoded()));
	}

	@Test
	public void sm3Digest() throws Exception {
		// Hex.encode gives lower case, unlike Bytes.bytes2hex in the device tests, hence the
		// lower-case expected value.
		assertEquals("66c7f0f462eeedd9d1f2d46bdc10e4e24167c4875cf2f7a2297da02b8f4ba8e0",
				hex(MessageDigest.getInstance("SM3", JCE).digest("abc".getBytes())));
	}

	/**
	 * Splitting at 21 bytes, off any block boundary, makes the cipher buffer across update and
	 * doFinal; Cipher.update may return null when no whole block is ready.
	 */
	static byte[] cbc(String alg, int mode, SecretKey key, byte[] iv, byte[] in) throws Exception {
		Cipher c = Cipher.getInstance(alg + "/CBC/PKCS5Padding", JCE);
		c.init(mode, key, new IvParameterSpec(iv));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int n = Math.min(21, in.length);
		byte[] part = c.update(in, 0, n);
		if (part != null) {
			out.write(part);
		}
		out.write(c.doFinal(in, n, in.length - n));
		return out.toByteArray();
	}

	@Test
	public void sm4AndDesedeCbc() throws Exception {
		byte[] k = Hex.decode("0123456789abcdeffedcba9876543210"), iv = new byte[16];
		SecretKey sm4 = new SecretKeySpec(k, "SM4");
		// PKCS5 padding adds a full block of 0x10 to the 16-byte input, so 16 bytes encrypt to 32
		// (64 hex digits).
		byte[] ct = cbc("SM4", Cipher.ENCRYPT_MODE, sm4, iv, k);
		// first block = the SM4 standard's example (zero IV); the whole = openssl enc -sm4-cbc
		assertEquals("681edf34d206965e86b3e94f536e4246677d307e844d7aa24579d556490dc7aa", hex(ct));
		byte[] msg = new byte[100];
		// 100 random bytes pad to 112; only the round trip can be checked.
		new SecureRandom().nextBytes(msg);
		assertArrayEquals(msg, cbc("SM4", Cipher.DECRYPT_MODE, sm4, iv, cbc("SM4", Cipher.ENCRYPT_MODE, sm4, iv, msg)));
		SecretKey sm4gen = KeyGenerator.getInstance("SM4", JCE).generateKey();
		assertArrayEquals(msg, cbc("SM4", Cipher.DECRYPT_MODE, sm4gen, iv, cbc("SM4", Cipher.ENCRYPT_MODE, sm4gen, iv, msg)));

		SecretKey des3 = new SecretKeySpec(Hex.decode("0123456789abcdef23456789abcdef01456789abcdef0123"), "DESede");
		byte[] iv8 = Hex.decode("1234567890abcdef");
		byte[] dct = cbc("DESede", Cipher.ENCRYPT_MODE, des3, iv8, msg);
		// SunJCE's DESede with the same key and IV gives the reference ciphertext.
		Cipher jdk = Cipher.getInstance("DESede/CBC/PKCS5Padding", "SunJCE");
		jdk.init(Cipher.ENCRYPT_MODE, des3, new IvParameterSpec(iv8));
		assertArrayEquals(jdk.doFinal(msg), dct);
		assertArrayEquals(msg, cbc("DESede", Cipher.DECRYPT_MODE, des3, iv8, dct));
	}

	@Test
	public void cbcIvFromInitOnly() throws Exception {
		SecretKey des3 = new SecretKeySpec(Hex.decode("0123456789abcdef23456789abcdef01456789abcdef0123"), "DESede");
		Cipher ours = Cipher.getInstance("DESede/CBC/PKCS5Padding", JCE), jdk = Cipher.getInstance("DESede/CBC/PKCS5Padding", "SunJCE");
		// the JDK's random IV given as AlgorithmParameters; a second message after doFinal starts from it again
		jdk.init(Cipher.ENCRYPT_MODE, des3);
		// Initialised without parameters, SunJCE picks a random IV, which getParameters then hands
		// to our cipher.
		byte[] ct = jdk.doFinal(MSG);
		ours.init(Cipher.ENCRYPT_MODE, des3, jdk.getParameters());
		assertArrayEquals(ct, ours.doFinal(MSG));
		// Identical output from a second doFinal, with no new init, means the last ciphertext
		// block must not become the next IV.
		assertArrayEquals(ct, ours.doFinal(MSG));
		ours.init(Cipher.DECRYPT_MODE, des3, jdk.getParameters());
		assertArrayEquals(MSG, ours.doFinal(ct));
		// a key alone: encryption makes a new IV and reports it, decryption needs one
		ours.init(Cipher.ENCRYPT_MODE, des3);
		// getIV must report the IV chosen at init; the zero check only rules out an unfilled
		// array.
		byte[] iv = ours.getIV();
		assertFalse(Arrays.equals(new byte[8], iv));
		ct = ours.doFinal(MSG);
		// SunJCE decrypting with the reported IV shows it is the one actually used.
		jdk.init(Cipher.DECRYPT_MODE, des3, new IvParameterSpec(iv));
		assertArrayEquals(MSG, jdk.doFinal(ct));
		try {
			ours.init(Cipher.DECRYPT_MODE, des3);
			fail("decryption without an IV");
		} catch (InvalidKeyException expected) {
		}
		byte[] k12 = "0123456789ab".getBytes();
		try {
			ours.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k12, "DESede"));
			fail("12-byte key");
		} catch (InvalidKeyException e) {
			// The rejection message must not contain the key bytes in hex.
			assertFalse(e.getMessage(), e.getMessage().contains(hex(k12)));
		}
	}

	@Test
	public void sm2Cipher() throws Exception {
		KeyPair kp = KeyPairGenerator.getInstance("SM2", JCE).generateKeyPair();
		byte[] msg = "SM2 cipher round trip".getBytes();
		// Bare "SM2" with no mode or padding; one Cipher is reused by initialising it again for
		// decryption.
		Cipher c = Cipher.getInstance("SM2", JCE);
		c.init(Cipher.ENCRYPT_MODE, kp.getPublic());
		byte[] ct = c.doFinal(msg);
		c.init(Cipher.DECRYPT_MODE, kp.getPrivate());
		assertArrayEquals(msg, c.doFinal(ct));
	}

	@Test
	public void random() throws Exception {
		SecureRandom rnd = SecureRandom.getInstance("RND", JCE);
		byte[] a = new byte[32], b = new byte[32];
		rnd.nextBytes(a);
		rnd.nextBytes(b);
		// Two equal 32-byte draws are practically impossible unless the generator repeats itself.
		assertFalse(Arrays.equals(a, b));
		assertEquals(16, rnd.generateSeed(16).length);
	}

	@Test
	public void sm2Pkcs12() throws Exception {
		// sm2user.p12: openssl pkcs12 -export -certpbe PBE-SHA1-3DES -keypbe PBE-SHA1-3DES -macalg sha1, password 12345678
		KeyStore ks = CertUtil.builder("12345678", read("sm2user.p12"));
		// The key is read with a null password, so the password given to CertUtil.builder must
		// already unlock it.
		JCESM2PrivateKey sm2 = (JCESM2PrivateKey) ks.getKey("sm2user", null);
		assertEquals(SM2_D, sm2.getS().toString(16));
		// The chain stored with the key must hold two certificates.
		assertEquals(2, ks.getCertificateChain("sm2user").length);
		Signature s = Signature.getInstance("SM3WithSM2", JCE);
		s.initSign(sm2);
		s.update(MSG);
		assertTrue(verify("SM3WithSM2", ks.getCertificate("sm2user").getPublicKey(), MSG, s.sign()));
	}

	@Test
	public void sm2KeyFile() throws Exception {
		// SEQUENCE { 1, { data, sm4, SM4-CBC(d || 16 x 0x10) }, { data, certificate } }, key and IV from
		// SM3(password || 00000001); made with openssl enc -sm4-cbc and openssl asn1parse -genconf
		KeyStore ks = KeyStore.getInstance("CFCASM2", JCE);
		ks.load(JKunitrustProviderTest.class.getResourceAsStream("/jce/sm2user.sm2"), "123456".toCharArray());
		// The alias comes back as the certificate's subject DN.
		String alias = ks.aliases().nextElement();
		assertEquals("C=CN,O=Test,CN=SM2 User", alias);
		JCESM2PrivateKey key = (JCESM2PrivateKey) ks.getKey(alias, "123456".toCharArray());
		assertEquals(SM2_D, key.getS().toString(16));
		Signature s = Signature.getInstance("SM3WithSM2", JCE);
		s.initSign(key);
		s.update(MSG);
		assertTrue(verify("SM3WithSM2", ks.getCertificate(alias).getPublicKey(), MSG, s.sign()));
		// echo -n "hello from openssl" | openssl pkeyutl -encrypt (sm2user.cer's key)
		Cipher c = Cipher.getInstance("SM2", JCE);
		c.init(Cipher.DECRYPT_MODE, key);
		// The OpenSSL ciphertext must decrypt with the key taken from the key file.
		assertEquals("hello from openssl", new String(c.doFinal(read("msg.sm2enc"))));

		// a new key file: an empty store, the key set and stored, read back from a stream that comes in two parts
		KeyStore made = KeyStore.getInstance("CFCASM2", JCE);
		// load(null, null) creates an empty store, as the KeyStore contract allows.
		made.load(null, null);
		assertEquals(0, made.size());
		// The new password differs from the source file's, so the written store must open with
		// 654321 alone.
		made.setKeyEntry(alias, key, "654321".toCharArray(), ks.getCertificateChain(alias));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		made.store(out, "654321".toCharArray());
		byte[] file = out.toByteArray();
		KeyStore back = KeyStore.getInstance("CFCASM2", JCE);
		// The file arrives in two streams split at byte 100, so a loader that stops after one
		// short read would see it cut off; it must read to the end.
		back.load(new SequenceInputStream(new ByteArrayInputStream(file, 0, 100), new ByteArrayInputStream(file, 100, file.length - 100)),
				"654321".toCharArray());
		// As in sm2Pkcs12, getKey with a null password must still return the stored key.
		assertEquals(SM2_D, ((JCESM2PrivateKey) back.getKey(alias, null)).getS().toString(16));
	}
}
