/*
 * Adapts a hardware token to the ISDSCrypto interface by sending key-slot operations to the token
 * and doing everything else in software. The constructor opens the first device that UKeyMgr
 * enumerates and wraps it in a UKeyProc, which every index-based call then uses. Callers pass
 * 1-based key indexes from 1 to 8, and these are turned into 0-based slots just before each token
 * call. Key generation, symmetric ciphers, key agreement and operations on caller-supplied keys go
 * to SoftDevice instead. A few interface methods always throw. Each token-side JKException is
 * rethrown as a CryptoException whose message includes the cause's text.
 */
package com.pelteria.device.sds;

import com.pelteria.device.bean.DeviceInfo;
import com.pelteria.device.bean.RSArefKeyPair;
import com.pelteria.device.bean.RSArefPublicKey;
import com.pelteria.device.bean.SM2refCipher;
import com.pelteria.device.bean.SM2refKeyPair;
import com.pelteria.device.bean.SM2refPrivateKey;
import com.pelteria.device.bean.SM2refPublicKey;
import com.pelteria.device.bean.SM2refSignature;
import com.pelteria.device.bean.inf.IRSArefPrivateKey;
import com.pelteria.device.bean.inf.IRSArefPublicKey;
import com.pelteria.device.crypto.CryptoException;
import com.pelteria.device.crypto.ISDSCrypto;
import com.pelteria.device.sds.jkukey.Container;
import com.pelteria.device.sds.jkukey.JKException;
import com.pelteria.device.sds.jkukey.conn.UKeyConn;
import com.pelteria.device.sds.jkukey.conn.UKeyMgr;
import com.pelteria.device.sds.jkukey.proc.UKeyProc;
import com.pelteria.device.soft.SoftDevice;
import com.pelteria.util.ByteUtil;

import java.io.ByteArrayOutputStream;
import java.util.List;

/**
 * jkukey device
 */
public class UKeyDevice extends UtilDevcie implements ISDSCrypto {
    /**
     * Shared software engine, used only by RSA key generation and the explicit-key RSA operations;
     * the other software paths create a new SoftDevice on each call.
     */
    private SoftDevice softCrypto = new SoftDevice();
    /**
     * Set once by the constructor after the token is opened. Each index-based method reads from
     * it, so no instance exists without an open token behind it.
     */
    private UKeyProc ukeyProc = null;

    /**
     * Upper bound of the 1-based key and certificate index. The valid range is 1 to 8, which
     * becomes token slots 0 to 7.
     */
    private static final int maxIndex = 8;

    /**
     * connType is passed unchanged to both UKeyMgr.getInstance and enumToken. Every failure,
     * including those raised inside the try, is caught at the end and rethrown as a
     * CryptoException that carries only the message text.
     */
    public UKeyDevice(Object connType) throws CryptoException {
        try {
            // 获取管理类
            UKeyMgr mgr = UKeyMgr.getInstance(connType);
            // 枚举设备
            List<UKeyConn> devList = mgr.enumToken(connType);
            // A null list and an empty list are both treated as no device present. The plain
            // Exception thrown here is caught below and rewrapped.
            if (devList == null || devList.size() == 0) {
                throw new Exception("没有找到可用设备");
            }
            // When several tokens are attached, only the first one in the enumeration order is
            // used. The others are left alone.
            UKeyConn conn = devList.get(0);
            // 打开设备
            if (!mgr.openToken(conn)) {
                // A false return from openToken stops construction here, so ukeyProc is never
                // built on an unopened connection.
                throw new Exception("打开设备失败");
            }
            // 创建交互类
            ukeyProc = new UKeyProc(conn);
        } catch (Exception ex) {
            throw new CryptoException(ex.getMessage());
        }
    }

    /**
     * Delegates to the main constructor with a null connection type.
     */
    public UKeyDevice() throws CryptoException {
        this(null);
    }

    @Override
    public byte[] generateRandom(int randomLength) throws CryptoException {
        // The accepted length is 1 to 8192 bytes inclusive. For example, 8192 is allowed and 8193
        // is rejected before the token is contacted.
        if (randomLength < 1) {
            throw new CryptoException("需要产生的随机数太短(" + randomLength + ")");
        }
        if (randomLength > 8 * 1024) {
            throw new CryptoException("需要产生的随机数太长(" + randomLength + ")");
        }
        try {
            return ukeyProc.getRandom(randomLength);
        } catch (JKException e) {
            throw new CryptoException("产生随机数错误: " + e);
        }
    }

    @Override
    public DeviceInfo getDeviceInfo() throws CryptoException {
        // Always throws, because this adapter does not report device information.
        throw new CryptoException("不支持 ");
    }

    @Override
    public IRSArefPublicKey getRSAPublicKey(int index) throws CryptoException {
        // The index is checked against the 1..8 range before any token access.
        if (index < 1 || index > maxIndex) {
            throw new CryptoException("非法的密钥序号( " + index + " )");
        }
        byte[] keyBits;
        try {
            // Index 1 reads token slot 0, index 8 reads slot 7.
            keyBits = ukeyProc.readRSAPublicKey(index - 1);
        } catch (JKException ex) {
            throw new CryptoException("导出RSA( " + index + "号 )公钥错误: " + ex);
        }
        // The token returns only the key bits. The public exponent is supplied here as the fixed
        // bytes 01 00 01 (65537), not read from the token.
        RSArefPublicKey pk = new RSArefPublicKey(keyBits, new byte[]{0x01, 0x00, 0x01});
        return pk;
    }

    @Override
    public RSArefKeyPair generateRSAKeyPair(int bits) throws CryptoException {
        // The size must be between 1024 and 4096 and a multiple of 128. For example, 2048 passes,
        // while 1500 fails because 1500 % 128 = 92. The pair is generated in software and is not
        // stored on the token.
        if (bits < 1024 || bits > 4096 || bits % 128 != 0) {
            throw new CryptoException("非法的RSA密钥模长( " + bits + " )");
        }
        return softCrypto.generateRSAKeyPair(bits);
    }

    @Override
    public byte[] rsaPrivateKeyOperation(int index, final byte[] originData) throws CryptoException {
        if (index < 1 || index > maxIndex) {
            throw new CryptoException("非法的密钥序号: " + index);
        }
        if (originData == null) {
            throw new CryptoException("运算数据为空");
        }
        // The length must be a multiple of 128. 256 passes and 100 is rejected. An empty array
        // also passes, since 0 % 128 == 0.
        if (originData.length % 128 != 0) {
            throw new CryptoException("运算数据为非128整数倍");
        }
        try {
            // The private key stays on the token. Only the data and slot index - 1 are sent to it.
            return ukeyProc.rsaInternalPrivateKeyOperation(index - 1, originData);
        } catch (JKException ex) {
            throw new CryptoException("内部RSA( " + index + "号 )私钥运算错误: " + ex);
        }
    }

    @Override
    public byte[] rsaPublicKeyOperation(int index, final byte[] originData) throws CryptoException {
        if (index < 1 || index > maxIndex) {
            throw new CryptoException("非法的密钥序号: " + index);
        }
        if (originData == null) {
            throw new CryptoException("运算数据为空");
        }
        // Same multiple-of-128 rule as the private-key path, so an empty array passes here too.
        if (originData.length % 128 != 0) {
            throw new CryptoException("运算数据为非128整数倍");
        }
        try {
            // The public-key operation is also done by the token, using slot index - 1, rather
            // than by the software engine.
            return ukeyProc.rsaInternalPublicKeyOperation(index - 1, originData);
        } catch (JKException ex) {
            throw new CryptoException("内部RSA( " + index + "号 )公钥运算错误: " + ex);
        }
    }

    @Override
    public byte[] rsaPublicKeyOperation(IRSArefPublicKey key, byte[] originData) throws CryptoException {
        if (key == null) {
            throw new CryptoException("公钥为空");
        }
        if (originData == null) {
            throw new CryptoException("运算数据为空");
        }
        // getBits() >> 3 converts bits to bytes. A 2048-bit key gives 256, so the data must be
        // exactly 256 bytes long before the software call.
        if ((key.getBits() >> 3) != originData.length) {
            throw new CryptoException("运算数据长度不等于公钥模长, 公钥模长:运算数据( " + (key.getBits() >> 3) + ":" + originData.length + " )");
        }
        return softCrypto.rsaPublicKeyOperation(key, originData);
    }

    @Override
    public byte[] rsaPrivateKeyOperation(IRSArefPrivateKey key, byte[] originData) throws CryptoException {
        if (key == null) {
            throw new CryptoException("私钥为空");
        }
        if (originData == null) {
            throw new CryptoException("运算数据为空");
        }
        // Same exact-length rule as the public-key overload, applied with the private key's bit
        // size.
        if ((key.getBits() >> 3) != originData.length) {
            throw new CryptoException("运算数据长度不等于公钥模长, 公钥模长:运算数据( " + (key.getBits() >> 3) + ":" + originData.length + " )");
        }

        // The caller-supplied private key is used in software; the token is not involved.
        return softCrypto.rsaPrivateKeyOperation(key, originData);
    }

    @Override
    public SM2refPublicKey getSM2PublicKey(int index) throws CryptoException {
        if (index < 1 || index > maxIndex) {
            throw new CryptoException("非法的密钥序号( " + index + " )");
        }

        // 导出SM2公钥
        byte[] pk;
        try {
            // The token returns the raw coordinates of the public key stored in slot index - 1.
            pk = ukeyProc.readSM2PublicKey(index - 1);
        } catch (JKException ex) {
            throw new CryptoException("导出SM2( " + index + "号 )公钥错误: " + ex);
        }

        // 导出的公钥格式为 x + y
        byte[] x = ByteUtil.subbytes(pk, 0, 32);
        // X is taken from bytes 0 to 31 and Y from bytes 32 to 63.
        byte[] y = ByteUtil.subbytes(pk, 32, 32);

        SM2refPublicKey refkey = new SM2refPublicKey(x, y);
        return refkey;
    }

    @Override
    public SM2refKeyPair generateSM2KeyPair(int bits) throws CryptoException {
        // Generated in software by a fresh SoftDevice, with bits passed through unchecked.
        SoftDevice soft = new SoftDevice();
        SM2refKeyPair refkeypair = soft.generateSM2KeyPair(bits);
        return refkeypair;
    }

    @Override
    public SM2refCipher sm2Encrypt(int index, byte[] plainText) throws CryptoException {
        if (index < 1 || index > maxIndex) {
            throw new CryptoException("非法的密钥序号( " + index + " )");
        }
        if (plainText == null) {
            throw new CryptoException("数据为空");
        }
        // Reads the public key from the token, with the same index checks and errors, then
        // encrypts in software. The plaintext length is not checked here.
        SM2refPublicKey refkey = getSM2PublicKey(index);

        SoftDevice soft = new SoftDevice();
        SM2refCipher refCipher = soft.sm2Encrypt(refkey, plainText);
        return refCipher;
    }

    @Override
    public byte[] sm2Decrypt(int index, final SM2refCipher refCipher) throws CryptoException {
        if (index < 1 || index > maxIndex) {
            throw new CryptoException("非法的密钥序号( " + index + " )");
        }
        if (refCipher == null) {
            throw new CryptoException("密文数据为空");
        }

        try {
            // 密文格式为 x + y + m + c
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                // Writes the parts in the order X, Y, M, then only the first getCLength() bytes of
                // C, so any unused capacity in C is left out. A null part throws
                // NullPointerException, which the catch turns into a ciphertext error.
                out.write(refCipher.getX());
                out.write(refCipher.getY());
                out.write(refCipher.getM());
                out.write(refCipher.getC(), 0, refCipher.getCLength());
            } catch (Exception e) {
                throw new CryptoException("密文数据错误: " + e);
            }
            // The concatenated ciphertext is decrypted on the token with the private key in slot
            // index - 1.
            return ukeyProc.sm2InternalDecrypt(index - 1, out.toByteArray());
        } catch (JKException ex) {
            throw new CryptoException("内部SM2( " + index + "号 )私钥签名错误: " + ex);
        }
    }

    @Override
    public SM2refCipher sm2Encrypt(SM2refPublicKey pubKey, byte[] plainText) throws CryptoException {
        // The caller-supplied public key is used in software with a fresh SoftDevice.
        SM2refCipher refCipher = new SoftDevice().sm2Encrypt(pubKey, plainText);
        return refCipher;
    }

    @Override
    public byte[] sm2Decrypt(SM2refPrivateKey priKey, SM2refCipher refCipher) throws CryptoException {
        // The caller-supplied private key is used in software with a fresh SoftDevice.
        byte[] plainText = new SoftDevice().sm2Decrypt(priKey, refCipher);
        return plainText;
    }

    @Override
    public SM2refSignature sm2Sign(int index, byte[] hash) throws CryptoException {
        if (index < 1 || index > maxIndex) {
            throw new CryptoException("非法的密钥序号( " + index + " )");
        }
        if (hash == null) {
            throw new CryptoException("签名数据为空");
        }
        // Only a 32-byte precomputed digest is accepted. The message itself is never hashed here.
        if (hash.length != 32) {
            throw new CryptoException("签名数据长度错误( " + hash.length + " )");
        }
        try {
            byte[] sig = ukeyProc.sm2InternalSign(index - 1, hash);

            SM2refSignature refSig = new SM2refSignature();
            // The raw signature bytes from the token are parsed into the signature object by
            // decode.
            refSig.decode(sig);

            return refSig;
        } catch (JKException ex) {
            throw new CryptoException("内部SM2( " + index + "号 )私钥签名错误: " + ex);
        }
    }

    @Override
    public SM2refSignature sm2Sign(SM2refPrivateKey priKey, byte[] hash) throws CryptoException {
        // The caller-supplied private key signs in software with a fresh SoftDevice.
        return new SoftDevice().sm2Sign(priKey, hash);
    }

    @Override
    public boolean sm2Verify(int index, byte[] hash, SM2refSignature sig) throws CryptoException {
        // Only the index is validated, through getSM2PublicKey. The hash and signature are passed
        // unchecked to software verification.
        SM2refPublicKey refkey = getSM2PublicKey(index);

        // 返回
        return new SoftDevice().sm2Verify(refkey, hash, sig);
    }

    @Override
    public boolean sm2Verify(SM2refPublicKey pubKey, byte[] hash, SM2refSignature sig) throws CryptoException {
        // Verification with a caller-supplied key is done entirely in software.
        return new SoftDevice().sm2Verify(pubKey, hash, sig);
    }

    @Override
    public byte[] agreement(boolean sponsor, int keyLength, SM2refPrivateKey selfPriKeyIn, SM2refPublicKey selfPubKeyIn, SM2refPrivateKey ephPriKeyIn, SM2refPublicKey ephPubKeyIn, SM2refPublicKey peerPubKeyIn, SM2refPublicKey peerEphPubKeyIn)
            throws CryptoException {
        // 调用软件算法
        return new SoftDevice().agreement(sponsor, keyLength, selfPriKeyIn, selfPubKeyIn, ephPriKeyIn, ephPubKeyIn, peerPubKeyIn, peerEphPubKeyIn);
    }

    @Override
    public byte[] agreement(boolean sponsor, int keyLength, int statPrivateKeyIndex, SM2refPrivateKey ephPriKeyIn, SM2refPublicKey ephPubKeyIn, SM2refPublicKey peerPubKeyIn,
            SM2refPublicKey peerEphPubKeyIn) throws CryptoException {
        // Always throws; agreement with a stored private key is not offered.
        throw new CryptoException("not implement");
    }

    @Override
    public byte[] encrypt(int algorithm, byte[] key, byte[] iv, byte[] originData) throws CryptoException {
        // Symmetric encryption uses the caller's key in software. The algorithm, IV and data are
        // passed through unchanged.
        return new SoftDevice().encrypt(algorithm, key, iv, originData);
    }

    @Override
    public byte[] decrypt(int algorithm, byte[] key, byte[] iv, byte[] cipherData) throws CryptoException {
        // Symmetric decryption, like encryption, is done in software with the caller's key.
        byte[] plainText = new SoftDevice().decrypt(algorithm, key, iv, cipherData);
        return plainText;
    }

    @Override
    public byte[] encrypt(int algorithm, int index, byte[] iv, byte[] originData) throws CryptoException {
        // Always throws, because symmetric encryption with a stored key is not supported.
        throw new CryptoException("功能不支持");
    }

    @Override
    public byte[] decrypt(int algorithm, int index, byte[] iv, byte[] cipherData) throws CryptoException {
        // Always throws, for the same reason as the matching encrypt overload.
        throw new CryptoException("功能不支持");
    }

    @Override
    public int[] getKeyStatus(int keyType) throws CryptoException {
        // Slots that no container fills stay 0. A keyType that is neither SGD_RSA nor SGD_SM2
        // returns all zeros.
        int status[] = new int[8];
        List<Container> container;
        try {
            container = ukeyProc.enumContainer();
        } catch (JKException ex) {
            throw new CryptoException("枚举容器失败: " + ex);
        }
        // Each container fills two slots: the odd slot (2 * index + 1) holds the signing key and
        // the even slot (2 * index) the exchange key. For example, an RSA container at index 1
        // with sign length 2 sets status[3] = 2 * 1024 = 2048.
        for (int i = 0; i < container.size(); i++) {
            Container info = container.get(i);

            // 65536: RSA, 131072: SM2
            if (info.getSignKeyLen() > 0) {
                // RSA lengths are multiplied by 1024, and SM2 lengths by 256 below. For example,
                // an SM2 container at index 0 with sign length 1 sets status[1] = 256.
                if (info.isRsa() && keyType == SGD_RSA) {
                    status[2 * info.getIndex() + 1] = info.getSignKeyLen() * 1024;
                }
                if (!info.isRsa() && keyType == SGD_SM2) {
                    status[2 * info.getIndex() + 1] = info.getSignKeyLen() * 256;
                }
            }
            if (info.getExKeyLen() > 0) {
                if (info.isRsa() && keyType == SGD_RSA) {
                    // The exchange key goes in the even slot, 2 * index, using the same
                    // multipliers as the signing key.
                    status[2 * info.getIndex() + 0] = info.getExKeyLen() * 1024;
                }
                if (!info.isRsa() && keyType == SGD_SM2) {
                    status[2 * info.getIndex() + 0] = info.getExKeyLen() * 256;
                }
            }
        }
        return status;
    }

    @Override
    public void login(byte[] pinCode) throws CryptoException {
        // Only null is rejected. An empty PIN is forwarded to the token as is.
        if (pinCode == null) {
            throw new CryptoException("密码为空");
        }
        try {
            ukeyProc.login(pinCode);
        } catch (JKException ex) {
            throw new CryptoException("用户登录失败: " + ex);
        }
    }

    @Override
    public byte[] getCertArrayBytes(int index, int usage) throws CryptoException {
        if (index < 1 || index > maxIndex) {
            throw new CryptoException("非法的证书序号( " + index + " )");
        }

        byte[] ret = null;
        try {
            // The two-byte request holds a fixed first byte and, as its second byte, the 0-based
            // certificate index.
            ret = ukeyProc.readCert(new byte[]{5, (byte) (index - 1)});
        } catch (JKException ex) {
            throw new CryptoException("导出证书错误: " + ex);
        }
        return ret;
    }

    /**
     * The type value is forwarded unchanged to the token's modify call, and both PINs must be
     * non-null.
     */
    public void change(int type, byte[] oldPin, byte[] newPin) throws CryptoException {
        if (oldPin == null) {
            throw new CryptoException("旧密码为空");
        }
        if (newPin == null) {
            throw new CryptoException("新密码为空");
        }
        try {
            ukeyProc.modify(type, oldPin, newPin);
        } catch (JKException ex) {
            throw new CryptoException("修改口令失败: " + ex);
        }
    }

    public byte[] getVersion() throws CryptoException {
        byte[] ret = null;
        try {
            // Returns the token's version bytes unchanged.
            ret = ukeyProc.getVersion();
        } catch (JKException ex) {
            throw new CryptoException("获取版本失败: " + ex);
        }
        return ret;
    }

    /**
     * RSA签名xml报文(jkukey扩展)
     *
     * @param index      用户密钥序号
     * @param hashAlgo   摘要算法
     * @param original xml报文
     */
    public byte[] rsaSignXml(int index, int hashAlgo, byte[] original) throws CryptoException {
        // Unlike rsaPrivateKeyOperation, there is no length rule. The whole message goes to the
        // token, which is given the hash algorithm first and slot index - 1 second.
        if (index < 1 || index > maxIndex) {
            throw new CryptoException("非法的密钥序号: " + index);
        }
        if (original == null) {
            throw new CryptoException("运算数据为空");
        }

        try {
            return ukeyProc.rsaSignXml(hashAlgo, index - 1, original);
        } catch (JKException ex) {
            throw new CryptoException("内部RSA( " + index + "号 )私钥报文签名错误: " + ex);
        }
    }

    /**
     * SM2签名xml报文(jkukey扩展)
     *
     * @param index 用户密钥序号
     * @param hashAlgo 摘要算法
     * @param original  xml报文
     */
    public byte[] sm2SignXml(int index, int hashAlgo, byte[] original) throws CryptoException {
        // Same checks as rsaSignXml: index range and non-null message, with no length rule.
        if (index < 1 || index > maxIndex) {
            throw new CryptoException("非法的密钥序号: " + index);
        }
        if (original == null) {
            throw new CryptoException("运算数据为空");
        }

        try {
            // The token hashes and signs the message with the SM2 key in slot index - 1, using the
            // given hash algorithm.
            return ukeyProc.sm2SignXml(hashAlgo, index - 1, original);
        } catch (JKException ex) {
            throw new CryptoException("内部SM2( " + index + "号 )私钥报文签名错误: " + ex);
        }
    }

}
