package com.pelteria.device.soft.crypto.gj.digest;

/**
 * Adds the internal block length, which callers can use for keyed constructions.
 */
public interface ExtendedDigest
    extends Digest
{
    /**
     * Return the size in bytes of the internal buffer the digest applies it's compression
     * function to.
     *
     * @return byte length of the digests internal buffer.
     */
    public int getByteLength();
}
