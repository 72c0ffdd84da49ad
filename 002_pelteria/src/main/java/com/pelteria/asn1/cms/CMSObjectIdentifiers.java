package com.pelteria.asn1.cms;

import com.pelteria.asn1.pkcs.GBObjectIdentifiers;

import org.bouncycastle.asn1.DERObjectIdentifier;

/**
 * CMS content types, with the GM/T 0010 data type added.
 */
public interface CMSObjectIdentifiers extends org.bouncycastle.asn1.cms.CMSObjectIdentifiers
{
    /**
     * OID: 1.2.156.10197.6.1.4.2.1
     */
    DERObjectIdentifier gm_data = GBObjectIdentifiers.data;
}
