package com.pelteria.device.bean.inf;

/**
 * RSA公钥结构
 *
 */
public interface IRSArefPublicKey extends IStructure {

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

}
