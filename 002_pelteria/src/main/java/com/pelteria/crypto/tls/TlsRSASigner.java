package com.pelteria.crypto.tls;

import com.pelteria.crypto.encodings.PKCS1Encoding;
import com.pelteria.crypto.engines.RSABlindedEngine;
import com.pelteria.crypto.signers.GenericSigner;

class TlsRSASigner
    extends GenericSigner
{
    TlsRSASigner()
    {
        super(new PKCS1Encoding(new RSABlindedEngine()), new CombinedHash());
    }
}
