/*
 * Lets the BouncyCastle factory parse the input, then re-encodes each certificate it returns and
 * rebuilds it as this package's X509CertificateObject. Callers therefore get the SM2- and
 * RSA-aware getPublicKey. Single and collection reads both pass through wrap.
 */
package com.pelteria.jce.provider;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.x509.X509CertificateStructure;

import java.io.InputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * X.509 证书工厂: 由 BouncyCastle 解析 (DER/PEM/PKCS#7), 证书换为本包的 X509CertificateObject.
 */
public class JDKX509CertificateFactory extends org.bouncycastle.jce.provider.JDKX509CertificateFactory {

	public Certificate engineGenerateCertificate(InputStream in) throws CertificateException {
		return wrap(super.engineGenerateCertificate(in));
	}

	public Collection engineGenerateCertificates(InputStream in) throws CertificateException {
		List<Certificate> certs = new ArrayList<Certificate>();
		// The returned list keeps the order of the parent's collection.
		for (Object cert : super.engineGenerateCertificates(in)) {
			certs.add(wrap((Certificate) cert));
		}
		return certs;
	}

	private Certificate wrap(Certificate cert) throws CertificateException {
		// A null from the parent is returned as null, not turned into an exception.
		if (cert == null) {
			return null;
		}
		try {
			// Any encoding or parse failure is rethrown as CertificateException, with the original
			// exception kept as the cause.
			return new X509CertificateObject(X509CertificateStructure.getInstance(ASN1Object.fromByteArray(cert.getEncoded())));
		} catch (Exception e) {
			throw new CertificateException("解析证书失败: " + e.getMessage(), e);
		}
	}
}
