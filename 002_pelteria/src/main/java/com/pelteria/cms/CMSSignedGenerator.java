package com.pelteria.cms;

import com.pelteria.asn1.cms.CMSObjectIdentifiers;
import com.pelteria.asn1.pkcs.GBObjectIdentifiers;

/**
 * Base of the signed-data generator whose signature values come ready from a device; adds the
 * GM/T 0010 content type and the SM3 digest to BouncyCastle's constants.
 */
public class CMSSignedGenerator extends org.bouncycastle.cms.CMSSignedGenerator
{
    public static final String GM_DATA = CMSObjectIdentifiers.gm_data.getId();
    public static final String DIGEST_SM3 = GBObjectIdentifiers.SM3;

    protected CMSSignedGenerator()
    {
    }
}
