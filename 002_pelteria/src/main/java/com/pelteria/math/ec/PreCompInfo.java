/*
 * Empty marker type for precomputed data handed to an ECMultiplier.
 */
package com.pelteria.math.ec;

 interface PreCompInfo
{

}
