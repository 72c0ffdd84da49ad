/*
 * Implements the device crypto interface entirely in software, keeping indexed keys in a static
 * Storage. Each method that takes a key index loads the pair from Storage, turns a missing key
 * into a CryptoException naming the index, then calls the overload that takes explicit key
 * objects. Those overloads flatten key and cipher beans into the byte layouts RSACrypto, SM2Crypto
 * and SymmCrypto expect, and split their byte results back into beans. Symmetric algorithm ids are
 * mapped to an algorithm and a mode before SymmCrypto is called. getDeviceInfo and the indexed
 * symmetric methods throw instead of doing any work, and login does nothing.
 */
package com.pelteria.device.soft;

import com.pelteria.device.bean.DeviceInfo;
import com.pelteria.device.bean.ExRSArefPrivateKey;
import com.pelteria.device.bean.ExRSArefPublicKey;
import com.pelteria.device.bean.GlobalData;
import com.pelteria.device.bean.RSArefKeyPair;
import com.pelteria.device.bean.RSArefPrivateKey;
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
import com.pelteria.device.sds.UtilDevcie;
import com.pelteria.device.soft.crypto.ParameterException;
import com.pelteria.device.soft.crypto.RSACrypto;
import com.pelteria.device.soft.crypto.SM2Crypto;
import com.pelteria.device.soft.crypto.SymmCrypto;
import com.pelteria.device.soft.dat.Storage;
import com.pelteria.util.Bytes;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.security.cert.CertificateEncodingException;

public class SoftDevice extends UtilDevcie implements ISDSCrypto {

    /**
     * Static, so every SoftDevice instance reads keys through this one Storage object; every
     * key-index method and getKeyStatus go through it.
     */
    private static Storage storage = new Storage();

    @Override
    public byte[] generateRandom(int length) throws CryptoException {
        // A new SecureRandom is created on each call and fills exactly length bytes; a negative
        // length fails in the array allocation with NegativeArraySizeException, not
        // CryptoException.
        byte[] bytes = new byte[length];
        SecureRandom random = new SecureRandom();
        random.nextBytes(bytes);
        return bytes;
    }

    @Override
    public DeviceInfo getDeviceInfo() throws CryptoException {
        throw new CryptoException("功能不支持");
    }

    @Override
    public IRSArefPublicKey getRSAPublicKey(int keyIndex) throws CryptoException {
        RSArefKeyPair refKeyPair = null;
        // Storage reports an unknown index with NotExistException, which becomes a CryptoException
        // carrying the index.
        try {
            refKeyPair = storage.loadRSA(keyIndex);
        } catch (NotExistException e) {
            throw new CryptoException("内部RSA( " + keyIndex + "号 )密钥不存在");
        }
        return refKeyPair.getPublicKey();
    }

    @Override
    public RSArefKeyPair generateRSAKeyPair(int keysize) throws CryptoException {
        RSACrypto crypto = new RSACrypto();
        byte[] prvkey = null;
        try {
            // The public exponent is fixed at 65537, and RSACrypto returns every key component
            // concatenated in a single array that the slicing below takes apart.
            prvkey = crypto.generateKeyPair(keysize, 65537);
        } catch (ParameterException ex) {
            throw new CryptoException(ex);
        }

        IRSArefPublicKey publicKey = null;
        IRSArefPrivateKey privateKey = null;
        // Both branches slice the same layout and differ only in the bean classes: three fields of
        // keysize/8 bytes, then five of keysize/16. The first two fields form the public key and
        // all eight form the private key. For 2048 bits the offsets are 0, 256 and 512 (256 bytes
        // each), then 768, 896, 1024, 1152 and 1280 (128 bytes each), 1408 bytes in all.
        if (keysize == 1024 || keysize == 2048) {
            publicKey = new RSArefPublicKey(
                    Bytes.subbytes(prvkey, 0*keysize/8, keysize/8),
                    Bytes.subbytes(prvkey, 1*keysize/8, keysize/8));
            privateKey = new RSArefPrivateKey(
                    Bytes.subbytes(prvkey, 0*keysize/8, keysize/8),
                    Bytes.subbytes(prvkey, 1*keysize/8, keysize/8),
                    Bytes.subbytes(prvkey, 2*keysize/8, keysize/8),
                    Bytes.subbytes(prvkey, 3*keysize/8+0*keysize/16, keysize/16),
                    Bytes.subbytes(prvkey, 3*keysize/8+1*keysize/16, keysize/16),
                    Bytes.subbytes(prvkey, 3*keysize/8+2*keysize/16, keysize/16),
                    Bytes.subbytes(prvkey, 3*keysize/8+3*keysize/16, keysize/16),
                    Bytes.subbytes(prvkey, 3*keysize/8+4*keysize/16, keysize/16));
        } else {
            publicKey = new ExRSArefPublicKey(
                    Bytes.subbytes(prvkey, 0*keysize/8, keysize/8),
                    Bytes.subbytes(prvkey, 1*keysize/8, keysize/8));
            privateKey = new ExRSArefPrivateKey(
                    Bytes.subbytes(prvkey, 0*keysize/8, keysize/8),
                    Bytes.subbytes(prvkey, 1*keysize/8, keysize/8),
                    Bytes.subbytes(prvkey, 2*keysize/8, keysize/8),
                    Bytes.subbytes(prvkey, 3*keysize/8+0*keysize/16, keysize/16),
                    Bytes.subbytes(prvkey, 3*keysize/8+1*keysize/16, keysize/16),
                    Bytes.subbytes(prvkey, 3*keysize/8+2*keysize/16, keysize/16),
                    Bytes.subbytes(prvkey, 3*keysize/8+3*keysize/16, keysize/16),
                    Bytes.subbytes(prvkey, 3*keysize/8+4*keysize/16, keysize/16));
        }

        // The new pair is only returned, not written to Storage; indexed methods cannot find it
        // until it is imported through SoftManager.
        return new RSArefKeyPair(publicKey, privateKey);
    }

    @Override
    public byte[] rsaPrivateKeyOperation(int keyIndex, byte[] input) throws CryptoException {
        RSArefKeyPair refKeyPair;
        try {
            refKeyPair = storage.loadRSA(keyIndex);
        } catch (NotExistException e) {
            throw new CryptoException("内部RSA( " + keyIndex + "号 )密钥不存在");
        }
        // The key is loaded by index and handed to the explicit-key overload, so both paths share
        // the same byte handling.
        return rsaPrivateKeyOperation(refKeyPair.getPrivateKey(), input);
    }

    @Override
    public byte[] rsaPublicKeyOperation(int keyIndex, byte[] input) throws CryptoException {
        RSArefKeyPair refKeyPair;
        try {
            refKeyPair = storage.loadRSA(keyIndex);
        } catch (NotExistException e) {
            throw new CryptoException("内部RSA( " + keyIndex + "号 )密钥不存在");
        }
        // Same load-then-delegate pattern as the private-key variant, using the stored public key.
        return rsaPublicKeyOperation(refKeyPair.getPublicKey(), input);
    }

    @Override
    public byte[] rsaPublicKeyOperation(IRSArefPublicKey refPublicKey, byte[] input) throws CryptoException {
        byte[] output = null;
        try {
            RSACrypto crypto = new RSACrypto();
            int keysize = refPublicKey.getBits();
            int keylen = keysize/8;
            // The N field can be wider than the key, with the key in its last keysize/8 bytes: a
            // 1024-bit key in a 256-byte field gives keylen 128 and offset 128.
            int offset = refPublicKey.getN().length - keylen;

            byte[] n = Bytes.subbytes(refPublicKey.getN(), offset, keylen);
            // E is cut with N's offset and length, so this relies on the E field having the same
            // width as N.
            byte[] e = Bytes.subbytes(refPublicKey.getE(), offset, keylen);

            // The exponent bytes are read as a signed big-endian BigInteger and narrowed to int,
            // because RSACrypto takes e as an int.
            output = crypto.rsaPublicKeyOperation(n, new BigInteger(e).intValue(), input);
        } catch (ParameterException ex) {
            throw new CryptoException(ex);
        }
        return output;
    }

    @Override
    public byte[] rsaPrivateKeyOperation(IRSArefPrivateKey refPrivateKey, byte[] input) throws CryptoException {
        byte[] output = null;
        try {
            RSACrypto crypto = new RSACrypto();
            int keysize = refPrivateKey.getBits();
            int keylen = keysize/8;
            // As in the public-key path, the modulus sits in the last keysize/8 bytes of the N
            // field.
            int offset = refPrivateKey.getN().length - keylen;

            byte[] n = Bytes.subbytes(refPrivateKey.getN(), offset, keylen);
            // D is cut with the offset computed from N, so its field must have the same width as
            // N.
            byte[] d = Bytes.subbytes(refPrivateKey.getD(), offset, keylen);

            output = crypto.rsaPrivateKeyOperation(n, d, input);
        } catch (ParameterException ex) {
            throw new CryptoException(ex);
        }
        return output;
    }

    @Override
    public SM2refPublicKey getSM2PublicKey(int keyIndex) throws CryptoException {
        SM2refKeyPair refKeyPair;
        try {
            refKeyPair = storage.loadSM2(keyIndex);
        } catch (NotExistException e) {
            throw new CryptoException("内部SM2( " + keyIndex + "号 )密钥不存在");
        }
        return refKeyPair.getPublicKey();
    }

    @Override
    public SM2refKeyPair generateSM2KeyPair(int keysize) throws CryptoException {
        // The keysize argument is not used: SM2Crypto returns a fixed 96-byte pair, read as d
        // (bytes 0 to 31), then X (32 to 63) and Y (64 to 95).
        SM2Crypto crypto = new SM2Crypto();
        byte[] keypair = crypto.generateKeyPair();
        SM2refPrivateKey privateKey = new SM2refPrivateKey(Bytes.subbytes(keypair, 0, 32));
        SM2refPublicKey publicKey = new SM2refPublicKey(Bytes.subbytes(keypair, 32, 32), Bytes.subbytes(keypair, 64, 32));
        return new SM2refKeyPair(publicKey, privateKey);
    }

    @Override
    public SM2refCipher sm2Encrypt(int keyIndex, byte[] input) throws CryptoException {
        SM2refKeyPair refKeyPair;
        try {
            refKeyPair = storage.loadSM2(keyIndex);
        } catch (NotExistException e) {
            throw new CryptoException("内部SM2( " + keyIndex + "号 )密钥不存在");
        }
        return sm2Encrypt(refKeyPair.getPublicKey(), input);
    }

    @Override
    public byte[] sm2Decrypt(int keyIndex, SM2refCipher refCipher) throws CryptoException {
        SM2refKeyPair refKeyPair;
        try {
            refKeyPair = storage.loadSM2(keyIndex);
        } catch (NotExistException e) {
            throw new CryptoException("内部SM2( " + keyIndex + "号 )密钥不存在");
        }
        return sm2Decrypt(refKeyPair.getPrivateKey(), refCipher);
    }

    @Override
    public SM2refCipher sm2Encrypt(SM2refPublicKey refPublicKey, byte[] dataInput) throws CryptoException {
        SM2refCipher refCipher = null;
        try {
            SM2Crypto crypto = new SM2Crypto();
            // The public key goes to SM2Crypto as X || Y, 64 bytes.
            byte[] pubkey = Bytes.catbytes(refPublicKey.getX(), refPublicKey.getY());
            byte[] output = crypto.encrypt(pubkey, dataInput);
            // The output is read as X(32) || Y(32) || C(input length) || M(32), the same order
            // sm2Decrypt reassembles. For a 10-byte input that is 106 bytes, with C at offset 64
            // and M at 74.
            refCipher = new SM2refCipher(
                    Bytes.subbytes(output, 0, 32),
                    Bytes.subbytes(output, 32, 32),
                    Bytes.subbytes(output, 64, dataInput.length),
                    Bytes.subbytes(output, 64+dataInput.length, 32)
            );
        } catch (ParameterException ex) {
            throw new CryptoException(ex);
        }
        return refCipher;
    }

    @Override
    public byte[] sm2Decrypt(SM2refPrivateKey refPrivateKey, SM2refCipher refCipher) throws CryptoException {
        byte[] output = null;
        try {
            SM2Crypto crypto = new SM2Crypto();
            // This rebuilds X || Y || C || M for SM2Crypto. Only the first getCLength bytes of the
            // C field are copied, so any bytes beyond the stated length are left out.
            byte[] cipher = Bytes.catbytes(refCipher.getX(), refCipher.getY());
            byte[] cc = new byte[refCipher.getCLength()];
            System.arraycopy(refCipher.getC(), 0, cc, 0, refCipher.getCLength());
            cipher = Bytes.catbytes(cipher, cc);
            cipher = Bytes.catbytes(cipher, refCipher.getM());
            output = crypto.decrypt(refPrivateKey.getD(), cipher);
        } catch (ParameterException ex) {
            throw new CryptoException(ex);
        }
        return output;
    }

    @Override
    public SM2refSignature sm2Sign(int keyIndex, byte[] input) throws CryptoException {
        SM2refKeyPair refKeyPair;
        try {
            refKeyPair = storage.loadSM2(keyIndex);
        } catch (NotExistException e) {
            throw new CryptoException("内部SM2( " + keyIndex + "号 )密钥不存在");
        }
        return sm2Sign(refKeyPair.getPrivateKey(), input);
    }

    @Override
    public SM2refSignature sm2Sign(SM2refPrivateKey refPrivateKey, byte[] input) throws CryptoException {
        SM2refSignature refSignature = null;
        try {
            SM2Crypto crypto = new SM2Crypto();
            // SM2Crypto returns r || s, 32 bytes each, split here into the signature bean.
            byte[] output = crypto.sign(refPrivateKey.getD(), input);
            refSignature = new SM2refSignature(
                    Bytes.subbytes(output, 0, 32),
                    Bytes.subbytes(output, 32, 32)
            );
        } catch (ParameterException ex) {
            throw new CryptoException(ex);
        }
        return refSignature;
    }

    @Override
    public boolean sm2Verify(int keyIndex, byte[] dataInput, SM2refSignature refSig) throws CryptoException {
        SM2refKeyPair refKeyPair;
        try {
            refKeyPair = storage.loadSM2(keyIndex);
        } catch (NotExistException e) {
            throw new CryptoException("内部SM2( " + keyIndex + "号 )密钥不存在");
        }
        return sm2Verify(refKeyPair.getPublicKey(), dataInput, refSig);
    }

    @Override
    public boolean sm2Verify(SM2refPublicKey refPublicKey, byte[] dataInput, SM2refSignature refSig) throws CryptoException {
        boolean verify = false;
        try {
            SM2Crypto crypto = new SM2Crypto();
            byte[] pubkey = Bytes.catbytes(refPublicKey.getX(), refPublicKey.getY());
            // The input goes to SM2Crypto unchanged, as in sm2Sign, so signer and verifier must
            // pass the same bytes.
            byte[] hash = dataInput;
            // The signature is rejoined as r || s, the layout sm2Sign splits.
            byte[] sig = Bytes.catbytes(refSig.getR(), refSig.getS());
            verify = crypto.verify(pubkey, hash, sig);
        } catch (ParameterException ex) {
            throw new CryptoException(ex);
        }
        return verify;
    }

    @Override
    public byte[] agreement(boolean isSender, int klen,
                            SM2refPrivateKey refSelfPrivateKey,
                            SM2refPublicKey refSelfPublicKey,
                            SM2refPrivateKey refSelfTempPrivateKey,
                            SM2refPublicKey refSelfTempPublicKey,
                            SM2refPublicKey refPeerPublicKey,
                            SM2refPublicKey refPeerTempPublickey) throws CryptoException {
        byte[] key = null;
        try {
            SM2Crypto crypto = new SM2Crypto();
            byte[] pubk = Bytes.catbytes(refSelfPublicKey.getX(), refSelfPublicKey.getY());
            byte[] prvk = refSelfPrivateKey.getD();
            byte[] tPubk = Bytes.catbytes(refSelfTempPublicKey.getX(), refSelfTempPublicKey.getY());
            byte[] tPrvk = refSelfTempPrivateKey.getD();
            byte[] peerPubk = Bytes.catbytes(refPeerPublicKey.getX(), refPeerPublicKey.getY());
            byte[] peerTempPubk = Bytes.catbytes(refPeerTempPublickey.getX(), refPeerTempPublickey.getY());
            // The role picks a sender or receiver object, built from this side's static and
            // temporary keys. Both derive klen from the peer's static and temporary public keys,
            // so the two parties must take opposite roles.
            if (isSender) {
                key = crypto.getSender(prvk, pubk, tPrvk ,tPubk).agree(klen, peerPubk, peerTempPubk);
            } else {
                key = crypto.getReceiver(prvk, pubk, tPrvk ,tPubk).agree(klen, peerPubk, peerTempPubk);
            }
        } catch (ParameterException ex) {
            throw new CryptoException(ex);
        }
        return key;
    }

    @Override
    public byte[] agreement(boolean isSender, int klen, int keyIndex,
                            SM2refPrivateKey refSelfTempPrivateKey,
                            SM2refPublicKey refSelfTempPublicKey,
                            SM2refPublicKey refPeerPublicKey,
                            SM2refPublicKey refPeerTempPublickey) throws CryptoException {
        SM2refKeyPair refKeyPair;
        try {
            refKeyPair = storage.loadSM2(keyIndex);
        } catch (NotExistException e) {
            throw new CryptoException("内部SM2( " + keyIndex + "号 )密钥不存在");
        }
        // The static pair comes from Storage, and the temporary and peer keys are passed through
        // unchanged.
        return agreement(isSender, klen, refKeyPair.getPrivateKey(), refKeyPair.getPublicKey(),
                refSelfTempPrivateKey, refSelfTempPublicKey, refPeerPublicKey, refPeerTempPublickey);
    }

    @Override
    public byte[] encrypt(int algId, byte[] key, byte[] iv, byte[] input) throws CryptoException {
        int algo = 0, mode = 0;
        // Each SGD id maps to a SymmCrypto algorithm and mode. An unlisted id leaves algo and mode
        // at 0, and those zeros are passed to SymmCrypto as they are.
        switch (algId)
        {
            case GlobalData.SGD_SM4_ECB:
                algo = SymmCrypto.SM4;
                mode = SymmCrypto.ECB;
                break;
            case GlobalData.SGD_SM4_CBC:
                algo = SymmCrypto.SM4;
                mode = SymmCrypto.CBC;
                break;
            case GlobalData.SGD_3DES_ECB:
                algo = SymmCrypto.DES3;
                mode = SymmCrypto.ECB;
                break;
            case GlobalData.SGD_3DES_CBC:
                algo = SymmCrypto.DES3;
                mode = SymmCrypto.CBC;
                break;
            case GlobalData.SGD_AES_ECB:
                algo = SymmCrypto.AES;
                mode = SymmCrypto.ECB;
                break;
            case GlobalData.SGD_AES_CBC:
                algo = SymmCrypto.AES;
                mode = SymmCrypto.CBC;
                break;
            default: break;
        }
        byte[] output = null;
        try {
            // A ParameterException from SymmCrypto is wrapped as CryptoException, so callers see
            // only the interface's exception type.
            SymmCrypto crypto = SymmCrypto.getInstance(algo);
            output = crypto.encrypt(mode, key, iv, input);
        } catch (ParameterException ex) {
            throw new CryptoException(ex);
        }
        return output;
    }

    @Override
    public byte[] decrypt(int algId, byte[] key, byte[] iv, byte[] input) throws CryptoException {
        int algo = 0, mode = 0;
        // This table must match the one in encrypt, or decrypt will not undo encrypt for the same
        // algId.
        switch (algId)
        {
            case GlobalData.SGD_SM4_ECB:
                algo = SymmCrypto.SM4;
                mode = SymmCrypto.ECB;
                break;
            case GlobalData.SGD_SM4_CBC:
                algo = SymmCrypto.SM4;
                mode = SymmCrypto.CBC;
                break;
            case GlobalData.SGD_3DES_ECB:
                algo = SymmCrypto.DES3;
                mode = SymmCrypto.ECB;
                break;
            case GlobalData.SGD_3DES_CBC:
                algo = SymmCrypto.DES3;
                mode = SymmCrypto.CBC;
                break;
            case GlobalData.SGD_AES_ECB:
                algo = SymmCrypto.AES;
                mode = SymmCrypto.ECB;
                break;
            case GlobalData.SGD_AES_CBC:
                algo = SymmCrypto.AES;
                mode = SymmCrypto.CBC;
                break;
            default: break;
        }
        byte[] output = null;
        try {
            SymmCrypto crypto = SymmCrypto.getInstance(algo);
            output = crypto.decrypt(mode, key, iv, input);
        } catch (ParameterException ex) {
            throw new CryptoException(ex);
        }
        return output;
    }

    @Override
    public byte[] encrypt(int algId, int keyIndex, byte[] iv, byte[] input) throws CryptoException {
        // Encrypting with a stored symmetric key by index is not provided and always throws.
        throw new CryptoException("功能不支持");
    }

    @Override
    public byte[] decrypt(int algId, int keyIndex, byte[] iv, byte[] input) throws CryptoException {
        throw new CryptoException("功能不支持");
    }

    @Override
    public int[] getKeyStatus(int algoType) throws CryptoException {
        // Delegates directly to Storage with the caller's algorithm type.
        return storage.getKeyStatus(algoType);
    }

    /**
     * Does nothing and keeps no session state, so no other method depends on a prior login.
     */
    @Override
    public void login(byte[] password) throws CryptoException {

    }
    @Override
    public byte[] getCertArrayBytes(int index, int algoType) throws CryptoException{
        byte[] cert = null;
        try {
            // Any algoType other than SGD_RSA reads from the SM2 certificate store.
            if(algoType == GlobalData.SGD_RSA)
                cert = storage.loadRSACerificate(index).getEncoded();
            else
                cert = storage.loadSM2Cerificate(index).getEncoded();

        } catch (NotExistException e) {
            // no certificate stored at this index: return null
        } catch (CertificateEncodingException e) {
            // Only an encoding failure raises; a missing certificate yields null instead.
            throw new CryptoException(e);
        }
        return cert;
    }
}
