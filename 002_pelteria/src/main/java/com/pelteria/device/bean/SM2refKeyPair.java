/*
 * Pairs an SM2 public and private key structure. Note that the constructor takes the public key
 * first.
 */
package com.pelteria.device.bean;

/**
 * Keeps the given references without copying them.
 */
public class SM2refKeyPair {

    private SM2refPrivateKey refPrivateKey;
    private SM2refPublicKey refPublicKey;

    public SM2refKeyPair(SM2refPublicKey publicKey, SM2refPrivateKey privateKey){
        this.refPrivateKey = privateKey;
        this.refPublicKey = publicKey;
    }

    public SM2refPublicKey getPublicKey(){
        return refPublicKey;
    }

    public SM2refPrivateKey getPrivateKey(){
        return refPrivateKey;
    }
}
