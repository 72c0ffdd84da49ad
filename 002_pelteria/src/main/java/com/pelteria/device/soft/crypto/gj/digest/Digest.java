package com.pelteria.device.soft.crypto.gj.digest;

/**
 * Incremental hash contract: feed bytes with update, then call doFinal to write getDigestSize()
 * bytes at outOff. reset returns the digest to its initial state.
 */
public interface Digest
{
    /**
     * Return the algorithm name.
     *
     * @return the algorithm name
     */
    public String getAlgorithmName();
    
    /**
     * Return the size, in bytes, of the digest produced by this message digest.
     *
     * @return the size, in bytes, of the digest produced by this message digest.
     */
    public int getDigestSize();
    
    /**
     * Update the message digest with a single byte.
     *
     * @param in the input byte to be entered.
     */
    public void update(
        byte in);
    
    /**
     * Update the message digest with a block of bytes.
     *
     * @param in   the byte array containing the data.
     * @param inOff the offset into the byte array where the data starts.
     * @param len  the length of the data.
     * 
     */
    public void update(
        byte[]          in,
        int             inOff,
        int				len);

    /**
     * Write the final digest value into out starting at outOff.
     */
	public int doFinal(byte[] out, int outOff);

    /**
     * Reset the digest back to it's initial state.
     */
    public void reset();
}
