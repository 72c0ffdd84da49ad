package com.pelteria.device.sds.jkcbox;

import static org.junit.Assert.*;

import com.pelteria.device.MGRFactory;
import com.pelteria.device.SDSFactory;
import com.pelteria.device.bean.GlobalData;

import org.bouncycastle.jce.X509Principal;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Security;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;

/** The CBOX device on protocol V1 (SBoxCmd), named by the string form "127.0.0.1:port". */
public class CBoxV1Test extends CBoxJobs {

	@BeforeClass
	public static void setUp() throws Exception {
		// start() returns the port only once the box accepts connections.
		String box = "127.0.0.1:" + CBoxStandIn.start("-v", "1", "-p", "12345678");
		crypto = SDSFactory.getInstance(box);
		manager = MGRFactory.getInstance(box);
		// The factories record the protocol in GlobalData; 1 shows they took the V1 path for this
		// address.
		assertEquals(1, GlobalData.CBOX_TYPE);
	}

	@Test
	public void login() throws Exception {
		crypto.login("12345678".getBytes());
		// A wrong password must fail, with 0x1000007 as the expected code.
		assertFails("0x1000007", () -> crypto.login("11111111".getBytes()));
	}

	/** A certificate written to file CERT_21 is what getCertArrayBytes(21) gives; CERT_22 is empty. */
	@Test
	public void certificate() throws Exception {
		// The BouncyCastle provider must be registered for generate(..., "BC") below.
		Security.addProvider(new BouncyCastleProvider());
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(1024);
		KeyPair kp = kpg.generateKeyPair();
		X509V3CertificateGenerator gen = new X509V3CertificateGenerator();
		gen.setSerialNumber(BigInteger.ONE);
		gen.setIssuerDN(new X509Principal("CN=cbox test"));
		gen.setSubjectDN(new X509Principal("CN=cbox test"));
		gen.setNotBefore(new Date());
		gen.setNotAfter(new Date(System.currentTimeMillis() + 3600000));
		gen.setPublicKey(kp.getPublic());
		gen.setSignatureAlgorithm("SHA256WithRSAEncryption");
		byte[] der = gen.generate(kp.getPrivate(), "BC").getEncoded();

		// The certificate is written straight into the box file, so the device's read path is
		// checked on its own.
		SBoxCmd.writeFile("CERT_21", 0, der);
		byte[] got = crypto.getCertArrayBytes(21, 0x10000);
		assertArrayEquals(der, got);
		// Parsing the returned bytes proves they form a whole certificate carrying the generated
		// public key.
		X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
				.generateCertificate(new ByteArrayInputStream(got));
		assertEquals(kp.getPublic(), cert.getPublicKey());
		assertNull(crypto.getCertArrayBytes(22, 0x10000));
	}
}
