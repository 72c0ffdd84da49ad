/*
 * Bouncy Castle's base KDF byte generator, configured as KDF2 with a counter that starts at 1.
 */
package com.pelteria.crypto.generators;

import org.bouncycastle.crypto.generators.BaseKDFBytesGenerator;

import org.bouncycastle.crypto.Digest;

/**
 * KDF2 bytes generator.
 */
public class KDF2BytesGenerator
    extends BaseKDFBytesGenerator
{
    public KDF2BytesGenerator(Digest digest)
    {
        // The first output block is hashed with counter value 1.
        super(1, digest);
    }
}
