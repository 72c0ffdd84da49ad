package com.pelteria.device.soft;

import com.pelteria.device.bean.RSArefKeyPair;
import com.pelteria.device.bean.SM2refKeyPair;
import com.pelteria.device.bean.SM2refPrivateKey;
import com.pelteria.device.bean.SM2refPublicKey;
import com.pelteria.device.bean.inf.IRSArefPrivateKey;
import com.pelteria.device.crypto.CryptoException;
import com.pelteria.device.crypto.ISDSCrypto;
import com.pelteria.device.crypto.ISDSManager;
import com.pelteria.device.soft.dat.Storage;
import com.pelteria.util.FileUtil;

public class SoftManager extends ISDSManager {

    private static Storage storage = new Storage();

    public SoftManager(ISDSCrypto crypto) {
        this.crypto = crypto;
    }

    @Override
    public void rsaImportKeyPair(int keyIndex, IRSArefPrivateKey refPrivateKey) throws CryptoException {
        storage.saveRSA(keyIndex, new RSArefKeyPair(null, refPrivateKey));
    }

    @Override
    public void sm2ImportKeyPair(int keyIndex, SM2refPrivateKey refPrivateKey, SM2refPublicKey refPublicKey) throws CryptoException {
        storage.saveSM2(keyIndex, new SM2refKeyPair(refPublicKey, refPrivateKey));
    }

    @Override
    public byte[] backup(String password) throws CryptoException {
        return FileUtil.read(Storage.KEY_DATA);
    }

    @Override
    public void restore(String password, byte[] backDat) throws CryptoException {
        FileUtil.write(Storage.KEY_DATA, backDat);
    }
}
