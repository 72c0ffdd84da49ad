package com.pelteria.crypto.generators;

import com.pelteria.crypto.Digest;

/**
 * KDF2 bytes generator.
 */
public class KDF2BytesGenerator
    extends BaseKDFBytesGenerator
{
    public KDF2BytesGenerator(Digest digest)
    {
        // Only this first argument differs from KDF1, which passes 0.
        super(1, digest);
    }
}
