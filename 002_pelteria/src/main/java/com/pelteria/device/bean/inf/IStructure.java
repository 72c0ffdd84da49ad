/*
 * Defines the RSA and ECC size limits, each derived from a bit count, and the structure contract:
 * encode produces the byte form, decode reads a buffer back into fields, and size reports a
 * length.
 */
package com.pelteria.device.bean.inf;

/**
 * 序列化能力
 *
 */
public interface IStructure {

    /**
     * 最大模长
     */
    public final int ExRSAref_MAX_BITS = 4096;
    /**
     * Bits round up to whole bytes, and the prime limits use half the modulus bits: (4096+7)/8 =
     * 512 bytes, (4096+1)/2 = 2048 bits by integer division, then 256 bytes.
     */
    public final int ExRSAref_MAX_LEN = ((ExRSAref_MAX_BITS + 7) / 8);
    public final int ExRSAref_MAX_PBITS = ((ExRSAref_MAX_BITS + 1) / 2);
    public final int ExRSAref_MAX_PLEN = ((ExRSAref_MAX_PBITS + 7) / 8);

    public final int RSAref_MAX_BITS = 2048;
    /**
     * Same derivation for 2048 bits: 256 bytes, 1024 prime bits, 128 prime bytes.
     */
    public final int RSAref_MAX_LEN = ((RSAref_MAX_BITS + 7) / 8);
    public final int RSAref_MAX_PBITS = ((RSAref_MAX_BITS + 1) / 2);
    public final int RSAref_MAX_PLEN = ((RSAref_MAX_PBITS + 7) / 8);

    public final int LiteRSAref_MAX_BITS = 2048;
    public final int LiteRSAref_MAX_LEN = ((LiteRSAref_MAX_BITS + 7) / 8);
    public final int LiteRSAref_MAX_PBITS = ((LiteRSAref_MAX_BITS + 1) / 2);
    public final int LiteRSAref_MAX_PLEN = ((LiteRSAref_MAX_PBITS + 7) / 8);

    /**
     * ecc参数
     */
    public final int ECCref_MAX_CIPHER_LEN = 136;
    public final int ECCref_MAX_BITS = 256;
    /**
     * (256+7)/8 gives 32 bytes.
     */
    public final int ECCref_MAX_LEN = ((ECCref_MAX_BITS + 7) / 8);

    /**
     * 获取序列化结构数据
     *
     * @return
     */
    public byte[] encode();

    /**
     * 结构解码
     *
     * @param buffer
     */
    public void decode(byte[] buffer);

    /**
     * 获取大小
     *
     * @return
     */
    public int size();


}
