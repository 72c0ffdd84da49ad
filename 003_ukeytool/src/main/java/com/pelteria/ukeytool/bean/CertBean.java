/*
 * Tree node that carries one certificate and shows it by the certificate's own label.
 */
package com.pelteria.ukeytool.bean;

public class CertBean extends TreeBean {

	private CertItem cert;

	public CertBean(String devName, String appName,CertItem cert) {
		super(devName, appName);
		this.cert = cert;
	}

	public CertItem getCert() {
		return cert;
	}

	public void setCert(CertItem cert) {
		this.cert = cert;
	}
	
	@Override
	public String toString() {
		// Throws NullPointerException if the certificate is null.
		return cert.toString();
	}
}
