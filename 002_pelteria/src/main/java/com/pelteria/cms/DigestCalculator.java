/*
 * Supplies a digest value, and may fail when the required algorithm is unavailable.
 */
package com.pelteria.cms;

import java.security.NoSuchAlgorithmException;

interface DigestCalculator
{
    byte[] getDigest() throws NoSuchAlgorithmException;
}
