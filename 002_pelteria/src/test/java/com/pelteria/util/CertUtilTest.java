package com.pelteria.util;

import static org.junit.Assert.*;

import com.pelteria.jce.provider.JKunitrustProvider;

import org.junit.BeforeClass;
import org.junit.Test;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Security;
import java.security.Signature;
import java.security.cert.CertificateException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;

/**
 * CertUtil on inputs made with the openssl command (src/test/resources/util): a self-signed RSA-1024
 * CA (ca.cer, serial 1), its CRL revoking serial 0x0A (ca.crl), and the CA key and certificate in a
 * PKCS#12 file (ca.p12, `openssl pkcs12 -export -legacy`, alias "ca", password "123456").
 */
public class CertUtilTest {

	@BeforeClass
	public static void addProvider() {
		Security.addProvider(new JKunitrustProvider());
	}

	static byte[] read(String name) throws IOException {
		try (InputStream in = CertUtilTest.class.getResourceAsStream("/util/" + name)) {
			return in.readAllBytes();
		}
	}

	@Test
	public void certificateAndCrl() throws Exception {
		X509Certificate ca = (X509Certificate) CertUtil.builder(read("ca.cer"));
		assertEquals(BigInteger.ONE, ca.getSerialNumber());
		assertTrue(ca.getSubjectX500Principal().getName().contains("CN=Test CA"));
		ca.verify(ca.getPublicKey());

		X509CRL crl = CertUtil.builderCRL(read("ca.crl"));
		assertEquals(ca.getSubjectX500Principal(), crl.getIssuerX500Principal());
		assertNotNull(crl.getRevokedCertificate(BigInteger.TEN));
		assertNull(crl.getRevokedCertificate(BigInteger.ONE));
		// BouncyCastle's CRL object verifies with provider "BC" unless told otherwise
		crl.verify(ca.getPublicKey(), "SunRsaSign");

		try {
			CertUtil.builder(new byte[] { 0x30, 0x03, 0x02, 0x01, 0x01 });
			fail();
		} catch (CertificateException expected) {
		}
	}

	@Test
	public void pkcs12() throws Exception {
		KeyStore ks = CertUtil.builder("123456", read("ca.p12"));
		assertTrue(ks.isKeyEntry("ca"));
		X509Certificate cert = (X509Certificate) ks.getCertificate("ca");
		assertEquals(CertUtil.builder(read("ca.cer")), cert);
		Signature s = Signature.getInstance("SHA256withRSA");
		s.initSign((PrivateKey) ks.getKey("ca", "123456".toCharArray()));
		s.update(read("ca.crl"));
		byte[] sig = s.sign();
		s.initVerify(cert.getPublicKey());
		s.update(read("ca.crl"));
		assertTrue(s.verify(sig));

		try {
			CertUtil.builder("654321", read("ca.p12"));
			fail();
		} catch (IOException expected) {
		}
	}
}
