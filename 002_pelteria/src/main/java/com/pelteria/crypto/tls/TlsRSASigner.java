/*
 * Package-private RSA signer: input is hashed by the TLS CombinedHash, and the digest is
 * PKCS#1-padded and run through blinded RSA.
 */
package com.pelteria.crypto.tls;

import org.bouncycastle.crypto.tls.CombinedHash;

import org.bouncycastle.crypto.encodings.PKCS1Encoding;
import org.bouncycastle.crypto.engines.RSABlindedEngine;
import org.bouncycastle.crypto.signers.GenericSigner;

class TlsRSASigner
    extends GenericSigner
{
    TlsRSASigner()
    {
        super(new PKCS1Encoding(new RSABlindedEngine()), new CombinedHash());
    }
}
