/*
 * Returns a copy of a digest fixed at construction, so changes to a returned array never reach the
 * stored value.
 */
package com.pelteria.cms;

import org.bouncycastle.util.Arrays;

class BaseDigestCalculator
    implements DigestCalculator
{
    private final byte[] digest;

    BaseDigestCalculator(byte[] digest)
    {
        this.digest = digest;
    }

    public byte[] getDigest()
    {
        return Arrays.clone(digest);
    }
}
