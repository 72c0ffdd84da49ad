/*
 * Checks the lengths of keys, hashes and signatures against the curve's key length, then hands
 * ECDSA key generation, signing, verification and key agreement to one ECDSASigner built for the
 * curve name given to the constructor. Private keys and hashes must be exactly getKeyLength()
 * bytes, and public keys and signatures must be twice that. A null or wrongly sized argument
 * raises ParameterException before the engine is called.
 */
package com.pelteria.device.soft.crypto;

import com.pelteria.device.soft.crypto.gj.ecdsa.ECDSASigner;

public class ECCCrypto
{
    public static final String secp256r1 = "secp256r1";
    public static final String prime256v1 = "prime256v1";

    /**
     * Created once per instance and used by every operation, so one ECCCrypto always works on the
     * curve it was built with.
     */
    private ECDSASigner engine;

    public ECCCrypto(String name) {
        engine = new ECDSASigner(name);
    }

    public int getKeyLength() {
        return engine.getKeyLength();
    }

    /**
     * @return 生成的密钥对
     */
    public byte[] generateKeyPair() {
        return engine.generateKeyPair();
    }

    /**
     * ECDSA签名
     * @param prikey 私钥
     * @param hash 待签名哈希
     * @return 签名值
     * @throws ParameterException 参数异常
     */
    public byte[] sign(byte[] prikey, byte[] hash) throws ParameterException {
        // With a key length of 32, a 32-byte private key and a 32-byte hash pass, while a 20-byte
        // SHA-1 digest is rejected here rather than truncated.
        if (prikey == null) {
            throw new ParameterException("私钥参数[null]");
        } else if (prikey.length != getKeyLength()) {
            throw new ParameterException("私钥长度[ " + prikey.length + " ]");
        }

        if (hash == null) {
            throw new ParameterException("哈希参数[null]");
        } else if (hash.length != getKeyLength()) {
            throw new ParameterException("哈希长度[ " + hash.length + " ]");
        }

        return engine.sign(prikey, hash);
    }

    /**
     * ECDSA验签
     * @param pubkey 公钥
     * @param hash 待验签哈希
     * @param sig 待验签的签名值
     * @return true:验签通过，false:验签失败
     * @throws ParameterException 参数异常
     */
    public boolean verify(byte[] pubkey, byte[] hash, byte[] sig) throws ParameterException {
        if (pubkey == null) {
            throw new ParameterException("公钥参数[null]");
        } else if (pubkey.length != getKeyLength() * 2) {
            throw new ParameterException("公钥长度[ " + pubkey.length + " ]");
        }

        if (hash == null) {
            throw new ParameterException("哈希参数[null]");
        } else if (hash.length != getKeyLength()) {
            throw new ParameterException("哈希长度[ " + hash.length + " ]");
        }

        if (sig == null) {
            throw new ParameterException("签名值参数[null]");
        } else if (sig.length != getKeyLength() * 2) {
            throw new ParameterException("签名值长度[ " + sig.length + " ]");
        }

        return engine.verify(pubkey, hash, sig);
    }

    /**
     * ECC密钥协商
     * @param peerPublicKey 对方公钥
     * @param selfPrivateKey 己方静态私钥
     * @return 协商的共享密钥
     * @throws ParameterException 参数异常
     */
    public byte[] agreement(byte[] peerPublicKey, byte[] selfPrivateKey) throws ParameterException {
        // The peer public key follows the verify length rule and the own private key follows the
        // sign rule, checked in that order.
        if (peerPublicKey == null) {
            throw new ParameterException("公钥参数[null]");
        } else if (peerPublicKey.length != getKeyLength() * 2) {
            throw new ParameterException("公钥长度[ " + peerPublicKey.length + " ]");
        }

        if (selfPrivateKey == null) {
            throw new ParameterException("私钥参数[null]");
        } else if (selfPrivateKey.length != getKeyLength()) {
            throw new ParameterException("私钥长度[ " + selfPrivateKey.length + " ]");
        }

        return engine.agreement(peerPublicKey, selfPrivateKey);
    }
}
