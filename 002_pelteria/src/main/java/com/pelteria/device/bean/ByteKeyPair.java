/*
 * Pairs an encoded public key with an encoded private key, keeping both arrays as given.
 */
package com.pelteria.device.bean;

/**
 * 编码后的密钥对 (公钥数据, 私钥数据)
 */
public class ByteKeyPair {

    private byte[] pubKeyData;
    private byte[] priKeyData;

    public ByteKeyPair(byte[] pubKeyData, byte[] priKeyData){
        this.pubKeyData = pubKeyData;
        this.priKeyData = priKeyData;
    }

    public byte[] getPubKeyData(){
        return pubKeyData;
    }

    public byte[] getPriKeyData(){
        return priKeyData;
    }
}
