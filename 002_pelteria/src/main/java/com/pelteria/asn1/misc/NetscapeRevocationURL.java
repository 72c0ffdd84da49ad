/*
 * Wraps an IA5String as a revocation URL value, copying its text through DERIA5String and
 * prefixing the toString output with a label.
 */
package com.pelteria.asn1.misc;

import org.bouncycastle.asn1.DERIA5String;

/**
 * The NetscapeRevocationURL object.
 * <pre>
 * NetscapeRevocationURL ::= IA5String
 * </pre>
 */
public class NetscapeRevocationURL extends DERIA5String
{
    public NetscapeRevocationURL(
        DERIA5String str)
    {
        super(str.getString());
    }

    public String toString()
    {
        return "NetscapeRevocationURL: " + this.getString();
    }
}
