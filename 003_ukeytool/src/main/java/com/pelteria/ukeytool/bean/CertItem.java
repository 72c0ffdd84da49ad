/*
 * Wraps an X509Certificate and builds its display label from the subject's common name plus a
 * signing or encryption tag.
 */
package com.pelteria.ukeytool.bean;

import java.security.cert.X509Certificate;

public class CertItem {
	private X509Certificate cert;
	
	public CertItem() {
		super();
	}

	public CertItem(X509Certificate cert) {
		super();
		this.cert = cert;
	}
	
	public X509Certificate getCert() {
		return cert;
	}
	public void setCert(X509Certificate cert) {
		this.cert = cert;
	}
	/**
	 * Returns the text after the first "CN=" up to the next comma, e.g. "CN=user01,O=Org" gives
	 * "user01"; without "CN=", the whole DN is returned.
	 */
	private String getCNByDN(String dn) {
		String commonname = dn;
		if (dn.contains("CN=")) {
			String rest = dn.substring(dn.indexOf("CN=") + 3);
			if (rest.contains(",")) {
				commonname = rest.substring(0, rest.indexOf(","));
			}else {
				commonname = rest;
			}
		}
		return commonname;
	}
	/**
	 * 判断证书是否是加密证书
	 * @return
	 */
	private String getSignEnc() {
		boolean[] keyUsage = cert.getKeyUsage();
		String SignEnc = "(签名证书)";
		// Indexes 2 and 3 are keyEncipherment and dataEncipherment; only when both are set is the
		// certificate tagged for encryption, and a missing extension counts as signing.
		if (keyUsage != null && keyUsage[2] && keyUsage[3]) {
			SignEnc = "(加密证书)";
		}
		return SignEnc;
	}
	
	@Override
	public String toString() {
		return getCNByDN(cert.getSubjectDN().getName()) + getSignEnc();
	}

}
