/*
 * Parses certificate bytes into an X509Certificate through a JCA CertificateFactory of type X509.
 * The provider can be given as an object or as a name, or it is fixed by the overload that takes
 * only the bytes.
 */
package com.pelteria.wsocket.common.utils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class CertUtils {

	/**
	 * 解析证书
	 */
	public static X509Certificate builder(byte[] buf, Provider provider) throws CertificateException {
		InputStream inStream = new ByteArrayInputStream(buf);
		CertificateFactory cf = CertificateFactory.getInstance("X509", provider);
		// Only the first certificate in the buffer is read, and the cast expects the factory to
		// return an X509Certificate.
		return (X509Certificate)cf.generateCertificate(inStream);
	}

	/**
	 * 解析证书
	 */
	public static X509Certificate builder(byte[] buf, String provider) throws CertificateException, NoSuchProviderException {
		InputStream inStream = new ByteArrayInputStream(buf);
		CertificateFactory cf = CertificateFactory.getInstance("X509", provider);
		return (X509Certificate)cf.generateCertificate(inStream);
	}

	/**
	 * 解析证书
	 */
	public static X509Certificate builder(byte[] buf) throws CertificateException {
		try {
			// Delegates to the name-based overload with a fixed provider name. If that provider is
			// not registered, the NoSuchProviderException is wrapped, so callers handle only
			// CertificateException.
			return builder(buf, "JKunitrustJCE");
		}catch(NoSuchProviderException e) {
			throw new CertificateException(e);
		}
	}
}
