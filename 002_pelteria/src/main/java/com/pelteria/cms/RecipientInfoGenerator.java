/*
 * Builds a RecipientInfo for the given secret key, using the supplied random source and provider;
 * failures surface as GeneralSecurityException.
 */
package com.pelteria.cms;

import org.bouncycastle.asn1.cms.RecipientInfo;

import java.security.GeneralSecurityException;
import java.security.Provider;
import java.security.SecureRandom;

import javax.crypto.SecretKey;

interface RecipientInfoGenerator
{
    RecipientInfo generate(SecretKey key, SecureRandom random, Provider prov)
        throws GeneralSecurityException;
}
