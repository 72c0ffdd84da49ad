package com.pelteria.crypto.modes.gcm;

/**
 * The multiplier used in GCM mode.
 */
public interface GCMMultiplier
{
    /**
     * Initialise with the value H that subsequent operands are multiplied by.
     *
     * @param H The value that H should be set to.
     */
    public void init(byte[] H);

    /**
     * Perform the next operand multiplication.
     *
     * @param x The operand to multiply the current value by.
     */
    public void multiplyH(byte[] x);
}
