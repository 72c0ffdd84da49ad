/*
 * Extends the BouncyCastle certificate so that getPublicKey chooses the key class from the subject
 * key info stored at construction, and so that the SM3WithSM2 signature OID reports a readable
 * name.
 */
package com.pelteria.jce.provider;

import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.X509CertificateStructure;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import com.pelteria.asn1.pkcs.GBObjectIdentifiers;

import java.security.PublicKey;
import java.security.cert.CertificateParsingException;

/**
 * X.509 证书: SM2 公钥 (id-ecPublicKey + SM2 曲线 OID, 或 SM2 OID) 为 JCESM2PublicKey, RSA 公钥为
 * JCERSAPublicKey, 其余同 BouncyCastle.
 */
public class X509CertificateObject extends org.bouncycastle.jce.provider.X509CertificateObject {

	private SubjectPublicKeyInfo info;

	public X509CertificateObject(X509CertificateStructure c) throws CertificateParsingException {
		super(c);
		this.info = c.getSubjectPublicKeyInfo();
	}

	public PublicKey getPublicKey() {
		AlgorithmIdentifier alg = info.getAlgorithmId();
		// Matching either the algorithm OID or its parameters covers both ways an SM2 key is
		// labelled. SM2 is tested first, then RSA, and any other key falls back to the parent.
		if (GBObjectIdentifiers.sm2.equals(alg.getObjectId()) || GBObjectIdentifiers.sm2.equals(alg.getParameters())) {
			return new JCESM2PublicKey(info);
		}
		if (PKCSObjectIdentifiers.rsaEncryption.equals(alg.getObjectId())) {
			return new JCERSAPublicKey(info);
		}
		return super.getPublicKey();
	}

	public String getSigAlgName() {
		// Any other OID keeps the name the parent reports.
		return GBObjectIdentifiers.sm3WithSM2Sign.getId().equals(getSigAlgOID()) ? "SM3WithSM2" : super.getSigAlgName();
	}
}
