package com.pelteria.crypto.tls;

import com.pelteria.crypto.digests.SHA1Digest;
import com.pelteria.crypto.signers.DSADigestSigner;
import com.pelteria.crypto.signers.DSASigner;

class TlsDSSSigner
    extends DSADigestSigner
{
    TlsDSSSigner()
    {
        super(new DSASigner(), new SHA1Digest());
    }
}
