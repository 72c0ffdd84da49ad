/*
 * Certificate selector for a recipient that adds a separately stored key identifier to the
 * inherited subject key identifier, serial number and issuer. hashCode and equals both cover all
 * four values, so two ids match only when every part agrees, nulls included.
 */
package com.pelteria.cms;

import org.bouncycastle.util.Arrays;

import java.math.BigInteger;
import java.security.cert.X509CertSelector;

public class RecipientId extends X509CertSelector
{
    /**
     * Kept outside the inherited selector criteria, so it affects only equality and hashing, not
     * certificate matching.
     */
    byte[]  keyIdentifier = null;

    public void setKeyIdentifier(byte[] keyIdentifier)
    {
        // Stored by reference without a copy, so later changes to the caller's array change this
        // id's hash and equality.
        this.keyIdentifier = keyIdentifier;
    }

    public byte[] getKeyIdentifier()
    {
        return keyIdentifier;
    }

    public int hashCode()
    {
        // Every part that equals compares feeds this hash, so equal ids always hash alike; the
        // serial and issuer add nothing when null.
        int code = Arrays.hashCode(keyIdentifier) ^
          Arrays.hashCode(getSubjectKeyIdentifier());

        BigInteger serialNumber = getSerialNumber();

        if (serialNumber != null)
        {
            code ^= serialNumber.hashCode();
        }

        String issuer = getIssuerAsString();

        if (issuer != null)
        {
            code ^= issuer.hashCode();
        }

        return code;
    }

    public boolean equals(Object o)
    {
        if (!(o instanceof RecipientId))
        {
            return false;
        }

        RecipientId id = (RecipientId)o;

        return Arrays.areEqual(keyIdentifier, id.keyIdentifier)
            && Arrays.areEqual(getSubjectKeyIdentifier(), id.getSubjectKeyIdentifier())
            && equalsObj(getSerialNumber(), id.getSerialNumber())
            && equalsObj(getIssuerAsString(), id.getIssuerAsString());
    }

    /**
     * Two nulls count as equal, while a single null does not.
     */
    private boolean equalsObj(Object a,
        Object b)
    {
        return a != null
            ? a.equals(b) : b == null;
    }
}
