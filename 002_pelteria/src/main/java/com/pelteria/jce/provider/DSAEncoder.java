package com.pelteria.jce.provider;

import java.io.IOException;
import java.math.BigInteger;

/**
 * basic interface for DSA keys encoder.
 */
public interface DSAEncoder
{
    byte[]  encode(BigInteger r, BigInteger s) throws IOException;
    BigInteger[]  decode(byte[] encoding) throws IOException;
}
