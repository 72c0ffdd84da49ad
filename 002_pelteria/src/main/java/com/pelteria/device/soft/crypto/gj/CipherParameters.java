/*
 * Empty interface that declares no methods, so implementing it adds no behaviour.
 */
package com.pelteria.device.soft.crypto.gj;

public interface CipherParameters
{
}
