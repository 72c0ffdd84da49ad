/*
 * Imports RSA and SM2 key pairs into device slots numbered 1 to maxIndex, sending the encoded keys
 * through SBoxCmd or SBoxCmdV2 depending on GlobalData.CBOX_TYPE. Key generation overrides the
 * base class so that a fresh SoftDevice creates the pair, which is then passed through the same
 * import checks. Backup and restore always go through SBoxCmdV2 as an init, transfer, final
 * sequence. Device errors are rethrown as CryptoException with the slot number or operation in the
 * message.
 */
package com.pelteria.device.sds;

import com.pelteria.device.bean.GlobalData;
import com.pelteria.device.bean.RSArefKeyPair;
import com.pelteria.device.bean.SM2refKeyPair;
import com.pelteria.device.bean.SM2refPrivateKey;
import com.pelteria.device.bean.SM2refPublicKey;
import com.pelteria.device.bean.inf.IRSArefPrivateKey;
import com.pelteria.device.crypto.CryptoException;
import com.pelteria.device.crypto.ISDSCrypto;
import com.pelteria.device.crypto.ISDSManager;
import com.pelteria.device.sds.jkcbox.SBoxCmd;
import com.pelteria.device.sds.jkcbox.SBoxCmdV2;
import com.pelteria.device.soft.SoftDevice;

/**
 * 交易加密箱密钥管理接口实现
 *
 */
public class CBoxManager extends ISDSManager {

    /**
     * Static and not final, so changing it changes the accepted slot range for every instance;
     * both import methods check 1 to maxIndex inclusive.
     */
    static int maxIndex = 30;

    /**
     * 构造函数, 需要传入密码机实现
     *
     * @param crypto
     */
    public CBoxManager(ISDSCrypto crypto) {
        // Replaces the base class's default SoftDevice; getCrypto returns it, but the methods in
        // this class do not call it.
        this.crypto = crypto;
    }

    /**
     * RSA导入密钥对
     *
     * @param keyIndex      密钥索引
     * @param refPrivateKey 私钥
     * @throws CryptoException
     */
    public void rsaImportKeyPair(int keyIndex, IRSArefPrivateKey refPrivateKey) throws CryptoException {
        // With the limit of 30, indexes 0 and 31 are rejected before any device command is sent.
        if (keyIndex < 1 || keyIndex > maxIndex) {
            throw new CryptoException("非法的密钥序号: " + keyIndex);
        }
        // Thrown outside the try, so this message does not get the slot prefix.
        if (refPrivateKey == null) {
            throw new CryptoException("私钥为空");
        }
        // Only CryptoException is rewrapped here; runtime exceptions from the command classes
        // propagate unchanged.
        try {
            // 设备类型 1 使用 SBoxCmd, 2 使用 SBoxCmdV2
            if (GlobalData.CBOX_TYPE == GlobalData.CBOX_AS500) {
                // RSA import sends null for the public key part and the private structure's
                // encode() output with its bit width.
                SBoxCmd.importKeyPair(ISDSCrypto.SIGN_RSA, keyIndex, refPrivateKey.getBits(), null, refPrivateKey.encode());
            } else if (GlobalData.CBOX_TYPE == GlobalData.CBOX_512A) {
                SBoxCmdV2.importKeyPair(ISDSCrypto.SIGN_RSA, keyIndex, refPrivateKey.getBits(), null, refPrivateKey.encode());
            } else {
                throw new CryptoException("设备类型未知");
            }
        } catch (CryptoException ex) {
            // Only the message is carried over, e.g. slot 5 with an unknown type gives "导入RSA( 5号
            // )错误: 设备类型未知".
            throw new CryptoException("导入RSA( " + keyIndex + "号 )错误: " + ex.getMessage());
        }
    }

    /**
     * SM2导入密钥对
     *
     * @param keyIndex      密钥索引
     * @param refPrivateKey 私钥
     * @param refPublicKey  公钥
     * @throws CryptoException
     */
    public void sm2ImportKeyPair(int keyIndex, SM2refPrivateKey refPrivateKey, SM2refPublicKey refPublicKey) throws CryptoException {
        if (keyIndex < 1 || keyIndex > maxIndex) {
            throw new CryptoException("非法的密钥序号: " + keyIndex);
        }
        if (refPrivateKey == null) {
            throw new CryptoException("私钥为空");
        }
        if (refPublicKey == null) {
            throw new CryptoException("公钥为空");
        }
        try {
            if (GlobalData.CBOX_TYPE == GlobalData.CBOX_AS500) {
                // SM2 import also sends the public key encoding; the bit width comes from the
                // private key.
                SBoxCmd.importKeyPair(ISDSCrypto.SIGN_SM2, keyIndex, refPrivateKey.getBits(), refPublicKey.encode(), refPrivateKey.encode());
            } else if (GlobalData.CBOX_TYPE == GlobalData.CBOX_512A) {
                SBoxCmdV2.importKeyPair(ISDSCrypto.SIGN_SM2, keyIndex, refPrivateKey.getBits(), refPublicKey.encode(), refPrivateKey.encode());
            } else {
                throw new CryptoException("设备类型未知");
            }
        } catch (CryptoException ex) {
            throw new CryptoException("导入SM2( " + keyIndex + "号 )错误: " + ex.getMessage());
        }
    }

    /**
     * 产生RSA密钥对
     *
     * @param keyIndex 密钥索引
     * @param keysize  密钥长度
     * @throws CryptoException
     */
    public void generateRsaKeyPair(int keyIndex, int keysize) throws CryptoException {
        // Catches every exception, so import errors get a second prefix, e.g. index 0 gives "产生 0
        // 号RSA密钥错误: 非法的密钥序号: 0".
        try {
            // The slot index is validated only inside the import, after the key pair has been
            // generated.
            SoftDevice sd = new SoftDevice();
            RSArefKeyPair kp = sd.generateRSAKeyPair(keysize);
            this.rsaImportKeyPair(keyIndex, kp.getPrivateKey());
        } catch (Exception ex) {
            throw new CryptoException("产生 " + keyIndex + " 号RSA密钥错误: " + ex.getMessage());
        }
    }

    /**
     * 产生SM2密钥对
     *
     * @param keyIndex 密钥索引
     * @throws CryptoException
     */
    public void generateSm2KeyPair(int keyIndex) throws CryptoException {
        try {
            SoftDevice sd = new SoftDevice();
            // SM2 size is fixed at 256 bits.
            SM2refKeyPair kp = sd.generateSM2KeyPair(256);
            this.sm2ImportKeyPair(keyIndex, kp.getPrivateKey(), kp.getPublicKey());
        } catch (Exception ex) {
            throw new CryptoException("产生 " + keyIndex + " 号SM2密钥错误: " + ex.getMessage());
        }
    }

    /**
     * 备份硬件算法密钥
     *
     * @param password 备份密钥口令
     * @return
     * @throws CryptoException
     */
    public byte[] backup(String password) throws CryptoException {
        try {
            // If the download throws, backupFinal is not reached.
            SBoxCmdV2.backupInit(password);
            byte[] backDat = SBoxCmdV2.backupDownload();
            SBoxCmdV2.backupFinal();
            return backDat;
        } catch (Exception e) {
            // The two-argument constructor appends the cause message again, so cause "X" gives
            // "备份数据失败:X: X".
            throw new CryptoException("备份数据失败:" + e.getMessage(), e);
        }
    }

    /**
     * 恢复硬件算法密钥
     *
     * @param password 备份密钥口令
     * @param backDat  备份密钥数据
     * @throws CryptoException
     */
    public void restore(String password, byte[] backDat) throws CryptoException {
        try {
            // Same three-step order as backup; restoreFinal runs only after a successful upload.
            SBoxCmdV2.restoreInit(password);
            SBoxCmdV2.restoreUpload(backDat);
            SBoxCmdV2.restoreFinal();
        } catch (Exception e) {
            throw new CryptoException("恢复数据失败:" + e.getMessage(), e);
        }
    }

}
