/*
 * Collects OID constants for the SM-family algorithms and a set of content types, several of them
 * built by appending arcs to a shared base string. As interface fields, all of them are implicitly
 * public, static and final, so a class can implement the interface to use them unqualified.
 */
package com.pelteria.asn1.pkcs;

import org.bouncycastle.asn1.DERObjectIdentifier;

public interface GBObjectIdentifiers
{
    /**
     * This is the base for the four sm2 fields below, so changing it moves all of them.
     */
    static String SM2 = "1.2.156.10197.1.301";

    /**
     * OID: 1.2.156.10197.1.301
     */
    static DERObjectIdentifier sm2 = new  DERObjectIdentifier(SM2);

    /**
     * OID: 1.2.156.10197.1.301.1
     */
    static DERObjectIdentifier sm2_1 = new  DERObjectIdentifier(SM2 + ".1");

    /**
     * OID: 1.2.156.10197.1.301.2
     */
    static DERObjectIdentifier sm2_2 = new  DERObjectIdentifier(SM2 + ".2");

    /**
     * OID: 1.2.156.10197.1.301.3
     */
    static DERObjectIdentifier sm2_3 = new  DERObjectIdentifier(SM2 + ".3");


    static String SM3 = "1.2.156.10197.1.401";

    static DERObjectIdentifier sm3 = new  DERObjectIdentifier(SM3);

    /**
     * OID: 1.2.156.10197.1.501
     */
    static DERObjectIdentifier sm3WithSM2Sign = new  DERObjectIdentifier("1.2.156.10197.1.501");
    /**
     * Like sm3WithSM2Sign, this field and the next are written as full literals rather than built
     * from a base string.
     */
    static DERObjectIdentifier sha256WithSM2Sign = new  DERObjectIdentifier("1.2.156.10197.1.503");
    static DERObjectIdentifier sm3WithRSASign = new  DERObjectIdentifier("1.2.156.10197.1.504"); // RSA-SM3

    /**
     * Leaving out the static keyword changes nothing here. The six content types below append .1
     * through .6 to this base, so signedData, for example, is 1.2.156.10197.6.1.4.2.2.
     */
    String PKCS7 = "1.2.156.10197.6.1.4.2";
    DERObjectIdentifier data = new DERObjectIdentifier(PKCS7 + ".1");
    DERObjectIdentifier signedData = new DERObjectIdentifier(PKCS7 + ".2");
    DERObjectIdentifier envelopedData = new DERObjectIdentifier(PKCS7 + ".3");
    DERObjectIdentifier signedAndEnvelopedData = new DERObjectIdentifier(PKCS7 + ".4");
    DERObjectIdentifier encryptedData = new DERObjectIdentifier(PKCS7 + ".5");
    DERObjectIdentifier keyAgreementInfoData = new DERObjectIdentifier(PKCS7 + ".6");

    static String SM1 = "1.2.156.10197.1.102";
    static DERObjectIdentifier sm1 = new  DERObjectIdentifier(SM1);

    static String SSF33 = "1.2.156.10197.1.103";
    static DERObjectIdentifier ssf33 = new  DERObjectIdentifier(SSF33);

    /**
     * This is the base for sm4 and its four variants with suffixes .1 through .4.
     */
    static String SM4 = "1.2.156.10197.1.104";

    /**
     * OID: 1.2.156.10197.1.104
     */
    static DERObjectIdentifier sm4 = new  DERObjectIdentifier(SM4);

    /**
     * OID: 1.2.156.10197.1.104.1
     */
    static DERObjectIdentifier sm4_ecb = new  DERObjectIdentifier(SM4 + ".1");

    /**
     * OID: 1.2.156.10197.1.104.2
     */
    static DERObjectIdentifier sm4_cbc = new  DERObjectIdentifier(SM4 + ".2");

    /**
     * OID: 1.2.156.10197.1.104.3
     */
    static DERObjectIdentifier sm4_ofb = new  DERObjectIdentifier(SM4 + ".3");

    /**
     * OID: 1.2.156.10197.1.104.4
     */
    static DERObjectIdentifier sm4_cfb = new  DERObjectIdentifier(SM4 + ".4");
}
