/*
 * Holds only a range check for a version number.
 */
package com.pelteria.jce.jsse.spec;

import java.security.spec.AlgorithmParameterSpec;

public class GmsslMasterSecretParameterSpec implements AlgorithmParameterSpec {

    /**
     * Accepts 0 through 255 inclusive and returns the value unchanged, so callers can check and
     * assign in one expression.
     */
    static int checkVersion(int version) {
        if ((version < 0) || (version > 255)) {
            throw new IllegalArgumentException("Version must be between 0 and 255");
        }
        return version;
    }

}
