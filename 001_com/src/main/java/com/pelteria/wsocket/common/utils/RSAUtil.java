/*
 * Bridges JCA RSA keys to Bouncy Castle lightweight key parameters. Keys of the ExtJCE classes
 * carry a key index and become Ext parameter objects, while other keys are converted from their
 * numeric components. isRsaOid tells whether an algorithm OID names one of four RSA schemes.
 */
package com.pelteria.wsocket.common.utils;

import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.X509ObjectIdentifiers;
import com.pelteria.crypto.params.ExtRSAKeyParameters;
import com.pelteria.crypto.params.ExtRSAPrivateCrtKeyParameters;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters;
import com.pelteria.jce.provider.ExtJCERSAPrivateCrtKey;
import com.pelteria.jce.provider.ExtJCERSAPublicKey;

import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

public class RSAUtil {

    
    public static boolean isRsaOid(DERObjectIdentifier algOid) {
        // True for rsaEncryption, the X.509 id-ea-rsa, RSASSA-PSS and RSAES-OAEP identifiers; a
        // null algOid throws NullPointerException.
        if (algOid.equals(PKCSObjectIdentifiers.rsaEncryption)
                || algOid.equals(X509ObjectIdentifiers.id_ea_rsa)
                || algOid.equals(PKCSObjectIdentifiers.id_RSASSA_PSS)
                || algOid.equals(PKCSObjectIdentifiers.id_RSAES_OAEP)) {
            return true;
        }else {
            return false;
        }
    }
    
    public static RSAKeyParameters generatePublicKeyParameter(RSAPublicKey key) {
        if (key instanceof ExtJCERSAPublicKey) {
            ExtJCERSAPublicKey extKey = (ExtJCERSAPublicKey) key;
            // The key index from the Ext key is passed along with the modulus and exponent, and
            // the false flag marks a public key.
            return new ExtRSAKeyParameters(extKey.getKeyIndex(), false, key.getModulus(), key.getPublicExponent());
        }else {
            return new RSAKeyParameters(false, key.getModulus(), key.getPublicExponent());
        }
    }
    
    public static RSAKeyParameters generatePrivateKeyParameter(RSAPrivateKey key) {
        if (key instanceof ExtJCERSAPrivateCrtKey) {
            ExtJCERSAPrivateCrtKey extKey = (ExtJCERSAPrivateCrtKey) key;
            // Only a positive key index selects the index-only form, which carries just the index
            // and the modulus. An Ext key with index 0 or below falls through to the
            // component-based branches.
            if (extKey.getKeyIndex() > 0) {
                return new ExtRSAPrivateCrtKeyParameters(extKey.getKeyIndex(), key.getModulus());
            }
        }
        // A CRT key keeps all eight components so Bouncy Castle can use the CRT path. Any other
        // private key keeps only the modulus and private exponent, with true marking it private.
        if (key instanceof RSAPrivateCrtKey) {
            RSAPrivateCrtKey k = (RSAPrivateCrtKey) key;
            return new RSAPrivateCrtKeyParameters(k.getModulus(),
                    k.getPublicExponent(), 
                    k.getPrivateExponent(), 
                    k.getPrimeP(), 
                    k.getPrimeQ(), 
                    k.getPrimeExponentP(),
                    k.getPrimeExponentQ(),
                    k.getCrtCoefficient());
        }else {
            return new RSAKeyParameters(true, key.getModulus(), key.getPrivateExponent());
        }
    }
    
}
