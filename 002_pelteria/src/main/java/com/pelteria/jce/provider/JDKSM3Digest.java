/*
 * Exposes the SM3Digest engine as a JCA MessageDigest through the BouncyCastle JDKMessageDigest
 * adapter.
 */
package com.pelteria.jce.provider;

import com.pelteria.crypto.digests.SM3Digest;

/**
 * MessageDigest SM3.
 */
public class JDKSM3Digest extends org.bouncycastle.jce.provider.JDKMessageDigest {

	public JDKSM3Digest() {
		super(new SM3Digest());
	}
}
