/*
 * Pairs an RSA public key and private key, held by reference through their interfaces. toString
 * joins the public key text and then the private key text, and throws NullPointerException if
 * either key is null.
 */
package com.pelteria.device.bean;

import com.pelteria.device.bean.inf.IRSArefPrivateKey;
import com.pelteria.device.bean.inf.IRSArefPublicKey;

public class RSArefKeyPair {

    private IRSArefPrivateKey refPrivateKey;
    private IRSArefPublicKey refPublicKey;
        
    /**
     * The public key comes first in the arguments.
     */
    public RSArefKeyPair(IRSArefPublicKey publicKey, IRSArefPrivateKey privateKey){
        this.refPrivateKey = privateKey;
        this.refPublicKey = publicKey;
    }
    
    public IRSArefPublicKey getPublicKey(){
        return refPublicKey;
    }
    
    public IRSArefPrivateKey getPrivateKey(){
        return refPrivateKey;
    }

    @Override
    public String toString() {
        return refPublicKey.toString() + refPrivateKey.toString();
    }
}
