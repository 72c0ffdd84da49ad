/*
 * Point multiplier contract taking a point, a BigInteger scalar and precomputed data.
 */
package com.pelteria.math.ec;

import org.bouncycastle.math.ec.ECPoint;

import java.math.BigInteger;

interface ECMultiplier
{

	ECPoint multiply(ECPoint p, BigInteger k, PreCompInfo preCompInfo);
}
