/*
 * Key spec that pairs an ECPoint q with the curve parameters passed to the ECKeySpec parent; getQ
 * returns the point stored by the constructor.
 */
package com.pelteria.jce.spec;

import org.bouncycastle.jce.spec.ECKeySpec;
import org.bouncycastle.jce.spec.ECParameterSpec;

import org.bouncycastle.math.ec.ECPoint;

public class ECPublicKeySpec
    extends ECKeySpec
{

	private ECPoint        q;
 
    
    public ECPublicKeySpec(
        ECPoint           q,
        ECParameterSpec   spec)
    {
        super(spec);

        this.q = q;
    }

    public ECPoint getQ()
    {
        return q;
    }
}
