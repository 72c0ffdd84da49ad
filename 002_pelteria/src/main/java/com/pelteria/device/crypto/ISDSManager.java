package com.pelteria.device.crypto;

import com.pelteria.device.bean.RSArefKeyPair;
import com.pelteria.device.bean.SM2refKeyPair;
import com.pelteria.device.bean.SM2refPrivateKey;
import com.pelteria.device.bean.SM2refPublicKey;
import com.pelteria.device.bean.inf.IRSArefPrivateKey;
import com.pelteria.device.soft.SoftDevice;

/**
 * 标准安全设备密钥管理接口, 软件实现或者硬件密码卡实现
 *
 */
public abstract class ISDSManager {

    /**
     * 实现实例
     */
    protected ISDSCrypto crypto = new SoftDevice(); // 密码机

    /**
     * 获取底层实现类
     *
     * @return
     */
    public ISDSCrypto getCrypto() {
        // Returns the field itself. It is a SoftDevice unless a subclass replaces it.
        return crypto;
    }

    /**
     * RSA导入密钥对
     *
     * @param keyIndex   密钥索引
     * @param privateKey 私钥
     * @throws CryptoException
     */
    public abstract void rsaImportKeyPair(int keyIndex, IRSArefPrivateKey privateKey) throws CryptoException;

    /**
     * SM2导入密钥对
     *
     * @param keyIndex   密钥索引
     * @param privateKey 私钥
     * @param publicKey  公钥
     * @throws CryptoException
     */
    public abstract void sm2ImportKeyPair(int keyIndex, SM2refPrivateKey privateKey, SM2refPublicKey publicKey) throws CryptoException;

    /**
     * 备份硬件算法密钥
     *
     * @param password 备份密钥口令
     * @return
     * @throws CryptoException
     */
    public abstract byte[] backup(String password) throws CryptoException;

    /**
     * 恢复硬件算法密钥
     *
     * @param password 备份密钥口令
     * @param data     备份密钥数据
     * @throws CryptoException
     */
    public abstract void restore(String password, byte[] data) throws CryptoException;

    /**
     * 产生RSA密钥对
     *
     * @param keyIndex 密钥索引
     * @param keysize  密钥长度
     * @throws CryptoException
     */
    public void generateRsaKeyPair(int keyIndex, int keysize) throws CryptoException {
        // The pair is generated first and stored at keyIndex after that. If generation throws,
        // nothing is imported. Only the private key is passed on.
        RSArefKeyPair refKeyPair = crypto.generateRSAKeyPair(keysize);
        rsaImportKeyPair(keyIndex, refKeyPair.getPrivateKey());
    }

    /**
     * 产生SM2密钥对
     *
     * @param keyIndex 密钥索引
     * @throws CryptoException
     */
    public void generateSm2KeyPair(int keyIndex) throws CryptoException {
        // The SM2 key size is fixed at 256 bits, matching ECCref_MAX_BITS.
        SM2refKeyPair refKeyPair = crypto.generateSM2KeyPair(256);
        // Unlike the RSA path, both halves of the pair are passed to the import.
        sm2ImportKeyPair(keyIndex, refKeyPair.getPrivateKey(), refKeyPair.getPublicKey());
    }

}
