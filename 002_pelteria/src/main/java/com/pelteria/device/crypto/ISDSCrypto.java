package com.pelteria.device.crypto;

import com.pelteria.device.bean.DeviceInfo;
import com.pelteria.device.bean.RSArefKeyPair;
import com.pelteria.device.bean.SM2refCipher;
import com.pelteria.device.bean.SM2refKeyPair;
import com.pelteria.device.bean.SM2refPrivateKey;
import com.pelteria.device.bean.SM2refPublicKey;
import com.pelteria.device.bean.SM2refSignature;
import com.pelteria.device.bean.inf.IRSArefPrivateKey;
import com.pelteria.device.bean.inf.IRSArefPublicKey;

/**
 * 标准安全设备密码运算接口, 软件实现或者硬件密码卡实现
 *
 */
public interface ISDSCrypto {

    /**
     * 是否使用RACAL卡
     */
    public final static boolean racalSupport = false;

    /**
     * 密码算法
     */
    public final static int DES3_ECB = 0x1001;
    /**
     * Each algorithm code puts the cipher family in the high byte and the mode in the low byte,
     * where 0x01 is ECB and 0x02 is CBC. So DES3_CBC = 0x1002 differs from DES3_ECB only in its
     * last digit. These codes are the algorithm argument of encrypt and decrypt.
     */
    public final static int DES3_CBC = 0x1002;
    /**
     * AES uses family 0x20. Every code must stay distinct, since one int picks both the cipher and
     * the mode.
     */
    public final static int AES_ECB = 0x2001;
    public final static int AES_CBC = 0x2002;
    /**
     * SM1 uses family 0x01. The numeric order of the codes carries no meaning.
     */
    public final static int SM1_ECB = 0x0101;
    public final static int SM1_CBC = 0x0102;
    /**
     * SM4 uses family 0x04 and follows the same low-byte ECB/CBC rule.
     */
    public final static int SM4_ECB = 0x0401;
    public final static int SM4_CBC = 0x0402;
    /**
     * SSF33 uses family 0x02.
     */
    public final static int SSF33_ECB = 0x0201;
    public final static int SSF33_CBC = 0x0202;

    /**
     * 密钥类型
     */
    public final static int KEY_TYPE_SIGN = 0X0002;
    /**
     * Key type values: encryption is 1 and signing is 2.
     */
    public final static int KEY_TYPE_ENC = 0X0001;

    /**
     * 签名算法
     */
    public final static int SIGN_RSA = 0x0001 << 0x10;
    /**
     * Signature codes are shifted into the upper 16 bits, so SIGN_RSA = 0x10000 and SIGN_SM2 =
     * 0x20000. As a result, neither can equal a symmetric algorithm code, since all of those fit
     * in 16 bits. CBoxManager passes these codes to the box import commands to tell RSA keys from
     * SM2 keys.
     */
    public final static int SIGN_SM2 = 0x0002 << 0x10;

    /**
     * 产生随机数
     *
     * @param len
     * @return
     */
    public byte[] generateRandom(int len) throws CryptoException;

    /**
     * 获取设备信息
     *
     * @return
     */
    public DeviceInfo getDeviceInfo() throws CryptoException;

    /**
     * 导出RSA公钥
     *
     * @param keyIndex 密钥索引
     * @return
     */
    public IRSArefPublicKey getRSAPublicKey(int keyIndex) throws CryptoException;

    /**
     * 产生RSA密钥对
     *
     * @param keysize 密钥长度
     * @return
     */
    public RSArefKeyPair generateRSAKeyPair(int keysize) throws CryptoException;

    /**
     * RSA私钥运算
     *
     * @param keyIndex 密钥索引
     * @param data     源数据
     * @return
     */
    public byte[] rsaPrivateKeyOperation(int keyIndex, byte[] data) throws CryptoException;

    /**
     * RSA公钥运算
     *
     * @param keyIndex 密钥索引
     * @param data     源数据
     * @return
     */
    public byte[] rsaPublicKeyOperation(int keyIndex, byte[] data) throws CryptoException;

    /**
     * RSA公钥运算
     *
     * @param publicKey 公钥
     * @param data      源数据
     * @return
     */
    public byte[] rsaPublicKeyOperation(IRSArefPublicKey publicKey, byte[] data) throws CryptoException;

    /**
     * RSA私钥运算
     *
     * @param privateKey 私钥
     * @param data       源数据
     * @return
     */
    public byte[] rsaPrivateKeyOperation(IRSArefPrivateKey privateKey, byte[] data) throws CryptoException;

    /**
     * 导出SM2公钥
     *
     * @param keyIndex 密钥索引
     * @return
     */
    public SM2refPublicKey getSM2PublicKey(int keyIndex) throws CryptoException;

    /**
     * 产生SM2密钥对
     *
     * @return
     */
    public SM2refKeyPair generateSM2KeyPair(int keysize) throws CryptoException;

    /**
     * SM2加密数据
     *
     * @param keyIndex 密钥索引
     * @param data     源数据
     * @return
     */
    public SM2refCipher sm2Encrypt(int keyIndex, byte[] data) throws CryptoException;

    /**
     * SM2解密数据
     *
     * @param keyIndex 密钥索引
     * @param data     源数据
     * @return
     */
    public byte[] sm2Decrypt(int keyIndex, SM2refCipher data) throws CryptoException;

    /**
     * SM2加密数据
     *
     * @param publicKey 公钥
     * @param data      源数据
     * @return
     */
    public SM2refCipher sm2Encrypt(SM2refPublicKey publicKey, byte[] data) throws CryptoException;

    /**
     * SM2解密数据
     *
     * @param privateKey 私钥
     * @param cipher     密文
     * @return
     */
    public byte[] sm2Decrypt(SM2refPrivateKey privateKey, SM2refCipher cipher) throws CryptoException;

    /**
     * SM2签名数据
     *
     * @param keyIndex 密钥索引
     * @param data     源数据
     * @return
     */
    public SM2refSignature sm2Sign(int keyIndex, byte[] data) throws CryptoException;

    /**
     * SM2签名数据
     *
     * @param privateKey 私钥
     * @param data       源数据
     * @return
     */
    public SM2refSignature sm2Sign(SM2refPrivateKey privateKey, byte[] data) throws CryptoException;

    /**
     * SM2验证数据
     *
     * @param keyIndex   密钥索引
     * @param data       源数据
     * @param signature 签名数据
     * @return
     */
    public boolean sm2Verify(int keyIndex, byte[] data, SM2refSignature signature) throws CryptoException;

    /**
     * SM2验证数据
     *
     * @param publicKey 公钥
     * @param data      源数据
     * @return
     */
    public boolean sm2Verify(SM2refPublicKey publicKey, byte[] data, SM2refSignature signature) throws CryptoException;

    /**
     * 协商会话密钥
     *
     * @param isInitiator        是否发起方
     * @param keyLength          密钥长度
     * @param privateKey         私钥
     * @param publicKey          公钥
     * @param tmpPrivateKey      临时私钥
     * @param tmpPublicKey       临时公钥
     * @param otherPublicKey     对方公钥
     * @param otherTmpPublicKey 对方临时公钥
     * @return
     */
    public byte[] agreement(boolean isInitiator,
                            int keyLength,
                            SM2refPrivateKey privateKey,
                            SM2refPublicKey publicKey,
                            SM2refPrivateKey tmpPrivateKey,
                            SM2refPublicKey tmpPublicKey,
                            SM2refPublicKey otherPublicKey,
                            SM2refPublicKey otherTmpPublicKey) throws CryptoException;

    /**
     * 协商会话密钥
     *
     * @param isInitiator        是否发起方
     * @param keyLength          密钥长度
     * @param keyIndex           密钥索引
     * @param tmpPrivateKey      临时私钥
     * @param tmpPublicKey       临时公钥
     * @param otherPublicKey     对方公钥
     * @param otherTmpPublicKey 对方临时公钥
     * @return
     */
    public byte[] agreement(boolean isInitiator,
                            int keyLength,
                            int keyIndex,
                            SM2refPrivateKey tmpPrivateKey,
                            SM2refPublicKey tmpPublicKey,
                            SM2refPublicKey otherPublicKey,
                            SM2refPublicKey otherTmpPublicKey) throws CryptoException;

    /**
     * 对称密码加密
     *
     * @param algorithm 加密算法
     * @param key       密钥数据
     * @param iv        初始向量
     * @param data      数据
     * @return
     */
    public byte[] encrypt(int algorithm, byte[] key, byte[] iv, byte[] data) throws CryptoException;

    /**
     * 对称密码解密
     *
     * @param algorithm 加密算法
     * @param key       密钥数据
     * @param iv        初始向量
     * @param data      数据
     * @return
     */
    public byte[] decrypt(int algorithm, byte[] key, byte[] iv, byte[] data) throws CryptoException;

    /**
     * 对称密码加密
     *
     * @param algorithm 加密算法
     * @param keyIndex  密钥索引
     * @param iv        初始向量
     * @param data      数据
     * @return
     */

    public byte[] encrypt(int algorithm, int keyIndex, byte[] iv, byte[] data) throws CryptoException;

    /**
     * 对称密码解密
     *
     * @param algorithm 加密算法
     * @param keyIndex  密钥索引
     * @param iv        初始向量
     * @param data      数据
     * @return
     */
    public byte[] decrypt(int algorithm, int keyIndex, byte[] iv, byte[] data) throws CryptoException;

    /**
     * 登录密码设备
     *
     * @param password
     * @throws CryptoException
     */
    public void login(byte[] password) throws CryptoException;

    /**
     * 读取证书数据
     *
     * @param index    密钥索引
     * @param algoType 算法类型
     * @return
     * @throws CryptoException
     */
    public byte[] getCertArrayBytes(int index, int algoType) throws CryptoException;

    /**
     * 获取密钥状态
     * @param algoType 算法类型
     * @return
     * @throws CryptoException
     */
    public int[] getKeyStatus(int algoType) throws CryptoException;
}
