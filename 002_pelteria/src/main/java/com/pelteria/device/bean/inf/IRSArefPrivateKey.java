package com.pelteria.device.bean.inf;

/**
 * RSA私钥结构
 *
 */
public interface IRSArefPrivateKey extends IStructure {

    /**
     * 获取位宽
     * @return
     */
    public int getBits();

    /**
     * 获取模数
     * @return
     */
    public byte[] getN();

    /**
     * 获取公钥指数
     * @return
     */
    public byte[] getE();

    /**
     * 获取私钥指数
     * @return
     */
    public byte[] getD();

    /**
     * 获取素数p
     * @return
     */
    public byte[] getPrime1();

    /**
     * 获取素数q
     * @return
     */
    public byte[] getPrime2();

    /**
     * 获取 d mod (p-1)
     * @return
     */
    public byte[] getDPrime1();

    /**
     * 获取 d mod (q-1)
     * @return
     */
    public byte[] getDPrime2();

    /**
     * 获取 (q^-1) mod p
     * @return
     */
    public byte[] getCoef();

}
