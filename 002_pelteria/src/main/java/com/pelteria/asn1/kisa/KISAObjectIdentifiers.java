package com.pelteria.asn1.kisa;

import org.bouncycastle.asn1.DERObjectIdentifier;

/**
 * Interface fields are implicitly public, static and final, so these OIDs are shared constants.
 */
public interface KISAObjectIdentifiers
{
    // {iso(1) member-body(2) korea(410) kisa(200004) algorithm(1) SEED-CBC(4)}
    static DERObjectIdentifier id_seedCBC = new  DERObjectIdentifier("1.2.410.200004.1.4");
    // {iso(1) member-body(2) korea(410) npki(200004) security(7) algorithm(1) wrapping(1)}
    static DERObjectIdentifier id_npki_app_cmsSeed_wrap = new  DERObjectIdentifier("1.2.410.200004.7.1.1.1");
}
