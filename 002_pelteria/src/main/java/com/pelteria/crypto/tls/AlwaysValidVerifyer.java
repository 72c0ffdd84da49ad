/*
 * Implements the certificate check by accepting every chain: isValid returns true for any array it
 * receives.
 */
package com.pelteria.crypto.tls;

import org.bouncycastle.asn1.x509.X509CertificateStructure;

/**
 * 一个简单的证书验证器(什么也没做)
 */
public class AlwaysValidVerifyer
    implements CertificateVerifyer
{
    public AlwaysValidVerifyer()
    {
    }

    public boolean isValid(
        X509CertificateStructure[] certs)
        {
        return true;
    }
}
