package com.pelteria.jce.spec;

import com.pelteria.math.ec.ECPoint;

/**
 * Holds the curve point and its parameters as given; nothing here checks that q lies on that
 * curve.
 */
public class ECPublicKeySpec
    extends ECKeySpec
{

	/**
	 * Stored by reference, and getQ returns the same object.
	 */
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
