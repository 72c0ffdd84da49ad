/*
 * Manages the software key store. It imports RSA and SM2 keys into Storage by index, and it backs
 * up or restores the whole key file under a password. Backup and restore use the ISDSCrypto passed
 * to the constructor for random bytes and SM4-CBC, and backupKey derives the SM4 key from the IV
 * and the password.
 */
package com.pelteria.device.soft;

import com.pelteria.device.bean.GlobalData;
import com.pelteria.device.bean.RSArefKeyPair;
import com.pelteria.device.bean.SM2refKeyPair;
import com.pelteria.device.bean.SM2refPrivateKey;
import com.pelteria.device.bean.SM2refPublicKey;
import com.pelteria.device.bean.inf.IRSArefPrivateKey;
import com.pelteria.device.crypto.CryptoException;
import com.pelteria.device.crypto.ISDSCrypto;
import com.pelteria.device.crypto.ISDSManager;
import com.pelteria.device.soft.crypto.SM3Crypto;
import com.pelteria.device.soft.dat.Storage;
import com.pelteria.util.Bytes;
import com.pelteria.util.FileUtil;

import java.util.Arrays;

public class SoftManager extends ISDSManager {

    private static Storage storage = new Storage();

    public SoftManager(ISDSCrypto crypto) {
        // crypto is a field inherited from ISDSManager; backup and restore call through it.
        this.crypto = crypto;
    }

    @Override
    public void rsaImportKeyPair(int keyIndex, IRSArefPrivateKey refPrivateKey) throws CryptoException {
        // Only the private key is supplied, so the pair is saved with a null public key.
        storage.saveRSA(keyIndex, new RSArefKeyPair(null, refPrivateKey));
    }

    @Override
    public void sm2ImportKeyPair(int keyIndex, SM2refPrivateKey refPrivateKey, SM2refPublicKey refPublicKey) throws CryptoException {
        storage.saveSM2(keyIndex, new SM2refKeyPair(refPublicKey, refPrivateKey));
    }

    /**
     * 备份数据为 IV(16字节) || SM4-CBC(SM3(密钥文件) || 密钥文件 || 填充), 密钥由口令导出
     */
    @Override
    public byte[] backup(String password) throws CryptoException {
        try {
            byte[] data = FileUtil.read(Storage.KEY_DATA);
            // The pad is always 1 to 16 bytes, each holding the pad length; a 32-byte file gets 16
            // bytes of 16. With the 32-byte SM3 digest in front, the plaintext stays a multiple of
            // 16.
            byte[] pad = new byte[16 - data.length % 16];
            Arrays.fill(pad, (byte) pad.length);
            byte[] iv = crypto.generateRandom(16);
            return Bytes.catbytes(iv, crypto.encrypt(GlobalData.SGD_SM4_CBC, backupKey(iv, password), iv,
                    Bytes.catbytes(new SM3Crypto().doSm3(data), data, pad)));
        } catch (Exception e) {
            throw new CryptoException("备份数据失败:" + e.getMessage(), e);
        }
    }

    /**
     * 口令错误或数据损坏时不写密钥文件
     */
    @Override
    public void restore(String password, byte[] backDat) throws CryptoException {
        try {
            byte[] iv = Bytes.subbytes(backDat, 0, 16);
            byte[] plain = crypto.decrypt(GlobalData.SGD_SM4_CBC, backupKey(iv, password), iv, Bytes.subbytes(backDat, 16, backDat.length - 16));
            // The 32-byte digest and the padding are stripped, with the pad length taken from the
            // last byte. An 80-byte plaintext ending in 16 leaves 80-32-16 = 32 bytes of data.
            byte[] data = Bytes.subbytes(plain, 32, plain.length - 32 - plain[plain.length - 1]);
            if (!Arrays.equals(Bytes.subbytes(plain, 0, 32), new SM3Crypto().doSm3(data))) {
                throw new CryptoException("备份口令错误或备份数据已损坏");
            }
            // The key file is written only after the digest matches.
            FileUtil.write(Storage.KEY_DATA, data);
        } catch (Exception e) {
            throw new CryptoException("恢复数据失败:" + e.getMessage(), e);
        }
    }

    /**
     * 备份密钥: SM3(IV || 口令) 的前16字节
     */
    private static byte[] backupKey(byte[] iv, String password) throws Exception {
        // The key is the first 16 bytes of SM3 over the IV and the UTF-8 password. A fresh IV on
        // each backup gives a different key each time.
        return Bytes.subbytes(new SM3Crypto().doSm3(Bytes.catbytes(iv, password.getBytes("UTF-8"))), 0, 16);
    }
}
