/*
 * Lets callers read the key index from either RSA parameter class without knowing which one they
 * hold.
 */
package com.pelteria.crypto.params;

public interface ExtRSAKeyParams {
	int getKeyIndex();
}
