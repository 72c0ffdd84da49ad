package com.pelteria.jce.provider;

import java.security.Provider;

/**
 * 国密 JCE 提供者 "JKunitrustJCE"
 */
public final class JKunitrustProvider extends Provider {

	private static final long serialVersionUID = 1L;

	public static final String PROVIDER_NAME = "JKunitrustJCE";

	public JKunitrustProvider() {
		super(PROVIDER_NAME, 1.0, "JKunitrust JCE provider (SM2, SM3, SM4, RSA)");
	}
}
