/*
 * Parses DER or PEM certificate bytes into an X509Certificate.
 */
package com.pelteria.ukeytool.common.util;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class CertUtils {

	/**
	 * Description 创建证书
	 * 
	 * @param buf
	 * @return
	 * @throws Exception
	 */
	public static X509Certificate builder(byte[] buf) throws Exception {
		InputStream inStream = new ByteArrayInputStream(buf);
		// The provider is requested by name, so this throws if no provider with that name is
		// registered.
		CertificateFactory cf = CertificateFactory.getInstance("X509", "JKunitrustJCE");
		return (X509Certificate) cf.generateCertificate(inStream);
	}


}
