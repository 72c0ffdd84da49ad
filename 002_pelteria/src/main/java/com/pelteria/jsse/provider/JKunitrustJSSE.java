/*
 * Declares a provider with only a name, version 1.0 and a description; its constructor puts no
 * service entries.
 */
package com.pelteria.jsse.provider;

import java.security.Provider;

/**
 * 国密 JSSE 提供者 "JKunitrustJSSE"
 */
public final class JKunitrustJSSE extends Provider {

	private static final long serialVersionUID = 1L;

	public JKunitrustJSSE() {
		super("JKunitrustJSSE", 1.0, "JKunitrust JSSE provider");
	}
}
