/*
 * Wraps an array of precomputed F2m points as PreCompInfo, and the constructor keeps the caller's
 * array reference itself.
 */
package com.pelteria.math.ec;

import org.bouncycastle.math.ec.ECPoint;

class WTauNafPreCompInfo
    implements PreCompInfo
{
	private ECPoint.F2m[] preComp = null;

  
    WTauNafPreCompInfo(ECPoint.F2m[] preComp)
    {
        this.preComp = preComp;
    }

   
    protected ECPoint.F2m[] getPreComp()
    {
        return preComp;
    }
}
