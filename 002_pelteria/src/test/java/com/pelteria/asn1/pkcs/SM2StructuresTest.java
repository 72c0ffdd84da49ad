/*
 * Checks two ASN.1 structures. An SM2CipherStructure parsed from a fixed DER ciphertext must
 * expose its fields and re-encode to the same bytes. A CFCASM2Data built from an encrypted key and
 * a content info must survive encoding, reading back, and explicit or implicit tagging. Malformed
 * inputs must be rejected with IllegalArgumentException.
 */
package com.pelteria.asn1.pkcs;

import static org.junit.Assert.*;

import com.pelteria.util.Bytes;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.junit.Test;

import java.math.BigInteger;

/**
 * SM2CipherStructure read from an OpenSSL 3 SM2 ciphertext (`openssl pkeyutl -encrypt`, DER x, y, C3,
 * C2) and written back; the CFCA SM2 key file structures (as JDKCFCASM2KeyStore writes them) encoded
 * and read back.
 */
public class SM2StructuresTest {

	/**
	 * DER input held as hex. The test compares its parsed fields with the literal values below, so
	 * the two must be changed together.
	 */
	static final String OPENSSL_CIPHER = "307B02206C5AB2793751E18BE8E3AA4440DA6C1DF9269B38BAADE76E0CB5529421BE3CDE"
			+ "02202720A55BC1F63A46DDCF67C5971E1568AF10EEEB2A0AF7DFA262E45474DA390B"
			+ "0420912D1D765B8499BDF308AE16E597ED58BF7332CEF8E510BE8E1050D5F021EDED" + "0413A91BC3E3030F3F61A3EAF76A0D313C2DA21383";

	@Test
	public void cipherStructureMatchesOpenssl() throws Exception {
		byte[] der = Bytes.hex2bytes(OPENSSL_CIPHER);
		SM2CipherStructure st = new SM2CipherStructure((ASN1Sequence) ASN1Object.fromByteArray(der));
		assertEquals(new BigInteger("6C5AB2793751E18BE8E3AA4440DA6C1DF9269B38BAADE76E0CB5529421BE3CDE", 16), st.getX());
		assertEquals("912D1D765B8499BDF308AE16E597ED58BF7332CEF8E510BE8E1050D5F021EDED", Bytes.bytes2hex(st.getM()));
		assertEquals("A91BC3E3030F3F61A3EAF76A0D313C2DA21383", Bytes.bytes2hex(st.getC()));
		// Byte-for-byte equality shows the structure writes its fields back in the same order and
		// with the same lengths it read them.
		assertArrayEquals(der, st.getDEREncoded());
	}

	@Test
	public void cfcaSm2DataRoundTrip() throws Exception {
		// Only the 48-byte length of the encrypted key is checked later; its content plays no
		// part.
		CFCASM2EncryptedPrivateKey key = new CFCASM2EncryptedPrivateKey(GBObjectIdentifiers.data, GBObjectIdentifiers.sm4,
				new DEROctetString(new byte[48]));
		CFCASM2ContentInfo info = new CFCASM2ContentInfo(GBObjectIdentifiers.data, new DEROctetString("cert".getBytes()));
		byte[] enc = new CFCASM2Data(key, info).getEncoded();

		CFCASM2Data back = CFCASM2Data.getInstance(ASN1Object.fromByteArray(enc));
		assertEquals(GBObjectIdentifiers.sm4, back.getEncryptedPrivateKey().getEncryptedAlg());
		assertEquals(GBObjectIdentifiers.data, back.getEncryptedPrivateKey().getContentType());
		assertEquals(48, back.getEncryptedPrivateKey().getEncryptedKey().getOctets().length);
		assertEquals(GBObjectIdentifiers.data, back.getContentInfo().getContentType());
		assertEquals("cert", new String(back.getContentInfo().getContent().getOctets()));
		// Comparing with a newly built instance shows that reading back loses nothing.
		assertArrayEquals(new CFCASM2Data(key, info).getDEREncoded(), back.getDEREncoded());
		// getInstance on a tagged object must honour the explicit flag: true unwraps the inner
		// sequence, while false reads the tagged content as the sequence itself.
		for (boolean explicit : new boolean[] { true, false }) {
			byte[] tagged = new DERTaggedObject(explicit, 0, back).getEncoded();
			assertArrayEquals(back.getDEREncoded(),
					CFCASM2Data.getInstance((ASN1TaggedObject) ASN1Object.fromByteArray(tagged), explicit).getDEREncoded());
		}

		// A sequence that begins with version 2 must be refused by the constructor.
		DERSequence v2 = new DERSequence(new ASN1Encodable[] { new DERInteger(2), key, info });
		try {
			new CFCASM2Data(v2);
			fail();
		} catch (IllegalArgumentException expected) {
		}
		try {
			// A sequence holding only an OID is too short for an encrypted key and must be
			// refused.
			new CFCASM2EncryptedPrivateKey(new DERSequence(new DERObjectIdentifier("1.2.3")));
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}
}
