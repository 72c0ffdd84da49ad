/*
 * Builds time-stamp content and its signed attributes in one constructor pass. The constructor
 * assembles a DER sequence of version 1, a fixed policy OID, a message imprint of the digest
 * algorithm and source digest, an integer from the random bytes, the current time, an optional
 * nonce and the certificate subject name. It then derives an attribute table whose message-digest
 * entry is the SHA-1 of that sequence's DER encoding. write streams that same encoding, so the
 * attribute matches the written bytes, and getAttrTable exposes the attributes to the signer.
 */
package com.pelteria.cms;

import org.bouncycastle.cms.CMSException;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DERGeneralizedTime;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DERUTCTime;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.crypto.digests.SHA1Digest;

import java.io.IOException;
import java.io.OutputStream;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Date;

public class CMSProcessableTimeStamp implements CMSProcessable {
	
	/**
	 * Policy OID placed second in the content sequence, right after the version.
	 */
	private String MY_TIMESTAMP_OID = "1.3.6.1.4.1.6449.2.1.1";
	
	private AttributeTable attrTable;
	private DERSequence content;
	
	public CMSProcessableTimeStamp(String digestOid, byte[] sourceDigest, byte[] random, byte[] nonce, X509Certificate cert){
		// One Date feeds both the GeneralizedTime in the content and the UTCTime signing-time
		// attribute, so both carry the same instant.
		Date date = new Date() ;
		DERInteger version = new DERInteger (1) ;
		DERObjectIdentifier policy = new DERObjectIdentifier(MY_TIMESTAMP_OID);
		
		// The imprint nests as SEQUENCE { SEQUENCE { digest OID, NULL parameters }, OCTET STRING
		// digest }.
		DERSequence messageImprint = getSequences(getSequences(new DERObjectIdentifier(digestOid) , new DERNull()), new DEROctetString(sourceDigest));
		DERInteger randomDer = new DERInteger(random);
		DERGeneralizedTime signTime = new DERGeneralizedTime(date);
		DERInteger nonceDer = null;
		
		// When nonce is null, nonceDer stays null and getSequences drops it, so the content has
		// six elements instead of seven.
		if((nonce != null))
			nonceDer = new DERInteger( nonce);
		
		// The subject name is wrapped as explicit tag 4, the directory-name choice, inside an
		// explicit tag 0.
		DERTaggedObject subject = new DERTaggedObject(true,0,new DERTaggedObject(true, 4, new X509Name(cert.getSubjectDN().toString())));
		content = getSequences(version,policy,messageImprint,randomDer,signTime,nonceDer,subject);
		
		//construct the authenticated attributes: content type, signing time, message digest, signing certificate
		Attribute attr1 = new Attribute(CMSAttributes.contentType,new DERSet(getASN1List(PKCSObjectIdentifiers.id_ct_TSTInfo)));
		Attribute attr2 = new Attribute(CMSAttributes.signingTime,new DERSet(getASN1List(new DERUTCTime(date))));
		// Hashes the finished content encoding, so content must be built before this step, and
		// write later outputs exactly these bytes.
		Attribute attr3 = new Attribute(CMSAttributes.messageDigest,new DERSet(getASN1List(new DEROctetString(getSHA1(content.getDEREncoded())))));
		Attribute attr4 = null;
		try {
			// The certificate's SHA-1 hash sits inside three nested sequences; if encoding the
			// certificate throws, attr4 stays null and construction continues.
			attr4 = new Attribute(PKCSObjectIdentifiers.id_aa_signingCertificate,new DERSet(getASN1List(getSequences(getSequences(getSequences(new DEROctetString(getSHA1(cert.getEncoded()))))))));
		} catch (CertificateEncodingException e) {
		}
		attrTable = new AttributeTable(new DERSet(getASN1List(attr1,attr2,attr3,attr4)));
	}
	
	/**
	 * Copies the arguments into an array of the same length; a null argument leaves a null slot,
	 * so the result length always equals the argument count.
	 */
	private ASN1Encodable[] getASN1List(ASN1Encodable... obj) {
		ASN1Encodable[] asn1list = new ASN1Encodable[obj.length];
		for (int i = 0; i < obj.length; i++) {
			if(obj[i]!=null)
				asn1list[i] = obj[i];
		}
		return asn1list;
	}
	
	/**
	 * Builds a DER SEQUENCE from the arguments in order, skipping nulls, so optional fields
	 * vanish; for example (a, null, b) gives a two-element sequence.
	 */
	private DERSequence getSequences (DEREncodable... obj){
		ASN1EncodableVector c = new ASN1EncodableVector( ) ;
		for(int i = 0;i < obj.length ; i ++){
			if(obj[i]!=null)
				c.add(obj[i]);
		}
		return  new  DERSequence(c) ;
	}
	
	private byte[] getSHA1(byte[] indata){
		// SHA-1 always yields 20 bytes, which fixes the buffer size.
		byte[] srcDigest = new byte[20] ;
		SHA1Digest sha1 = new SHA1Digest () ;
		sha1.update(indata, 0, indata.length) ;
		sha1.doFinal(srcDigest, 0) ;
		return srcDigest;
	}

	public AttributeTable getAttrTable() {
		return attrTable;
	}
	
	public void write(OutputStream out) throws IOException, CMSException {
		out.write(content.getDEREncoded());
	}

	public Object getContent() {
		return content;
	}

}
