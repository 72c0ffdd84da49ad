/*
 * Certificate selector that identifies an originator by subject key identifier, serial number and
 * issuer. Its value equality over those three parts lets instances serve as hash keys.
 */
package com.pelteria.cms;

import org.bouncycastle.util.Arrays;

import java.security.cert.X509CertSelector;

class OriginatorId extends X509CertSelector
{
    public int hashCode()
    {
        // Starts from the key-identifier hash and XORs in the serial and issuer hashes only when
        // present; a null part leaves the code unchanged, which stays consistent with equals
        // treating two nulls as equal.
        int code = Arrays.hashCode(getSubjectKeyIdentifier());

        if (getSerialNumber() != null)
        {
            code ^= getSerialNumber().hashCode();
        }

        if (getIssuerAsString() != null)
        {
            code ^= getIssuerAsString().hashCode();
        }

        return code;
    }

    public boolean equals(Object o)
    {
        if (!(o instanceof OriginatorId))
        {
            return false;
        }

        OriginatorId id = (OriginatorId)o;

        return Arrays.areEqual(getSubjectKeyIdentifier(), id.getSubjectKeyIdentifier())
            && equalsObj(getSerialNumber(), id.getSerialNumber())
            && equalsObj(getIssuerAsString(), id.getIssuerAsString());
    }

    /**
     * Null-safe comparison: two nulls are equal, and a single null is not.
     */
    private boolean equalsObj(Object a, Object b)
    {
        return a != null ? a.equals(b) : b == null;
    }
}
