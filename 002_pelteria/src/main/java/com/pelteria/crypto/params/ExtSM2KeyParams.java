/*
 * Common accessors for SM2 public and private parameters: the device key index and the key's bit
 * length.
 */
package com.pelteria.crypto.params;

public interface ExtSM2KeyParams {
	int getKeyIndex();

	int getBits();
}
