/*
 * Bouncy Castle's base KDF byte generator, configured as KDF1 with a counter that starts at 0.
 */
package com.pelteria.crypto.generators;

import org.bouncycastle.crypto.generators.BaseKDFBytesGenerator;

import org.bouncycastle.crypto.Digest;

/**
 * KDF1 bytes generator.
 */
public class KDF1BytesGenerator
    extends BaseKDFBytesGenerator
{
    public KDF1BytesGenerator(
        Digest digest)
    {
        // The first output block is hashed with counter value 0, whereas KDF2 starts at 1.
        super(0, digest);
    }
}
