/*
 * Holds a protocol major and minor version pair as an AlgorithmParameterSpec, passing each value
 * through GmsslMasterSecretParameterSpec.checkVersion before storing it in a final field, so the
 * pair cannot change after construction.
 */
package com.pelteria.jce.jsse.spec;

import java.security.spec.AlgorithmParameterSpec;

public class GmsslPremasterSecretParameterSpec implements AlgorithmParameterSpec {

    private final int majorVersion;
    private final int minorVersion;

    public GmsslPremasterSecretParameterSpec(int majorVersion, int minorVersion) {
        this.majorVersion = GmsslMasterSecretParameterSpec.checkVersion(majorVersion);
        this.minorVersion = GmsslMasterSecretParameterSpec.checkVersion(minorVersion);
    }

    public int getMajorVersion() {
        return majorVersion;
    }

    public int getMinorVersion() {
        return minorVersion;
    }

}
