/*
 * Builds a time-stamp content with CMSProcessableTimeStamp and decodes it with BouncyCastle's
 * TSTInfo to check every field. It then checks the signed attributes the object offers: the
 * content type, a SHA-1 message digest of the written bytes, and a signing-certificate hash of the
 * TSA certificate.
 */
package com.pelteria.cms;

import static org.junit.Assert.*;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.ess.SigningCertificate;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.tsp.TSTInfo;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.X509Name;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * The CMS time-stamp content with its signed attributes, read back with BouncyCastle's TSTInfo and
 * SigningCertificate.
 */
public class CMSHelpersTest {

	static byte[] sha1(byte[] b) throws Exception {
		return MessageDigest.getInstance("SHA-1").digest(b);
	}

	/**
	 * Captures what write emits, which must equal the DER encoding of getContent.
	 */
	static byte[] written(CMSProcessable p) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		p.write(out);
		return out.toByteArray();
	}

	@Test
	public void timeStampContentAndAttributes() throws Exception {
		X509Certificate tsa = (X509Certificate) CertificateFactory.getInstance("X.509")
				.generateCertificate(getClass().getResourceAsStream("/util/ca.cer"));
		byte[] digest = sha1("data".getBytes());
		// The serial bytes {0x12, 0x34} are read back as the unsigned value 0x1234 (4660), and the
		// one-byte nonce as 7.
		CMSProcessableTimeStamp ts = new CMSProcessableTimeStamp("1.3.14.3.2.26", digest, new byte[] { 0x12, 0x34 },
				new byte[] { 7 }, tsa);
		byte[] der = written(ts);
		assertArrayEquals(((ASN1Object) ts.getContent()).getEncoded(), der);

		TSTInfo info = TSTInfo.getInstance(ASN1Object.fromByteArray(der));
		// The policy OID is set by CMSProcessableTimeStamp itself; the constructor takes no policy
		// argument.
		assertEquals("1.3.6.1.4.1.6449.2.1.1", info.getPolicy().getId());
		assertEquals("1.3.14.3.2.26", info.getMessageImprint().getHashAlgorithm().getObjectId().getId());
		assertArrayEquals(digest, info.getMessageImprint().getHashedMessage());
		assertEquals(BigInteger.valueOf(0x1234), info.getSerialNumber().getValue());
		assertEquals(BigInteger.valueOf(7), info.getNonce().getValue());
		assertEquals(GeneralName.directoryName, info.getTsa().getTagNo());
		assertEquals(new X509Name(tsa.getSubjectDN().toString()), X509Name.getInstance(info.getTsa().getName()));

		AttributeTable attrs = ts.getAttrTable();
		assertEquals(PKCSObjectIdentifiers.id_ct_TSTInfo,
				attrs.get(CMSAttributes.contentType).getAttrValues().getObjectAt(0));
		// messageDigest must be the SHA-1 of exactly the bytes write produced, so the signature
		// covers the content as encoded.
		assertArrayEquals(sha1(der), ((ASN1OctetString) attrs.get(CMSAttributes.messageDigest).getAttrValues()
				.getObjectAt(0)).getOctets());
		SigningCertificate sc = SigningCertificate.getInstance(
				attrs.get(PKCSObjectIdentifiers.id_aa_signingCertificate).getAttrValues().getObjectAt(0));
		// The first entry of the signing-certificate attribute holds the SHA-1 of the TSA
		// certificate's encoding.
		assertArrayEquals(sha1(tsa.getEncoded()), sc.getCerts()[0].getCertHash());

		// A null nonce must leave the nonce field out entirely.
		ts = new CMSProcessableTimeStamp("1.3.14.3.2.26", digest, new byte[] { 1 }, null, tsa);
		assertNull(TSTInfo.getInstance(ASN1Object.fromByteArray(written(ts))).getNonce());
	}
}
