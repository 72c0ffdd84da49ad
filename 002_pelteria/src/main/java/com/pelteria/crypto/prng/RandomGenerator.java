package com.pelteria.crypto.prng;

/**
 * 伪随机数生成器接口
 */
public interface RandomGenerator
{
    /**
     * 添加seed到PRNG发生器
     * @param the seed
     */
    public void addSeedMaterial(byte[] seed);

    /**
     * 添加seed到PRNG发生器
     * @param the seed
     */
    public void addSeedMaterial(
        long                    seed);

    /**
     * 填充bytes的内容
     * @param the byte array to populate.
     */
    public void nextBytes(byte[] bytes);

    /**
     * 填充bytes的内容
     * @param the byte array to populate.
     * @param the start index for the bytes to be populated.
     * @param the size of the array to be created.
     */
    public void nextBytes(
        byte[]                  bytes,
        int                     start,
        int                     len);
}
