/*
 * Converts the JCE SM2 key objects into the parameter objects that JDKSM2Signature passes to the
 * device. The key size is fixed at 256 and the key index is carried over. Private parameters also
 * carry X and Y.
 */
package com.pelteria.jce.provider;

import com.pelteria.crypto.params.SM2PrivateKeyParameters;
import com.pelteria.crypto.params.SM2PublicKeyParameters;

public class SM2Util {

	public static SM2PublicKeyParameters generatePublicKeyParameter(JCESM2PublicKey key) {
		return new SM2PublicKeyParameters(key.getKeyIndex(), 256, key.getX(), key.getY());
	}

	public static SM2PrivateKeyParameters generatePrivateKeyParameter(JCESM2PrivateKey key) {
		return new SM2PrivateKeyParameters(key.getKeyIndex(), 256, key.getS(), key.getX(), key.getY());
	}

}
