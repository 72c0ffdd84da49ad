/*
 * Adds an integer key index to an RSA public key, copied only when the parameters are
 * ExtRSAKeyParameters; the other constructors leave it 0. With index 0 the key behaves like its
 * parent, while a nonzero index makes equality also require a matching index and turns the string
 * form into an index-only label. The getters and hashCode simply delegate to the parent.
 */
package com.pelteria.jce.provider;

import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import com.pelteria.crypto.params.ExtRSAKeyParameters;
import org.bouncycastle.crypto.params.RSAKeyParameters;

import java.math.BigInteger;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;

public class ExtJCERSAPublicKey extends JCERSAPublicKey {
	
	static final long serialVersionUID = -8145849727580266753L;
	/**
	 * Stays 0 unless set from ExtRSAKeyParameters; 0 selects the parent's equals and toString.
	 */
	private int keyIndex;

	public int getKeyIndex(){
		return this.keyIndex;
	}
	ExtJCERSAPublicKey(
			RSAKeyParameters key) {
		super(key);
		// Plain RSAKeyParameters carry no index, so the field keeps its default of 0.
		if(key instanceof ExtRSAKeyParameters){
			this.keyIndex = ((ExtRSAKeyParameters) key).getKeyIndex();
		}

	}
	ExtJCERSAPublicKey(
			RSAPublicKeySpec      spec) {
		super(spec);
	}
	ExtJCERSAPublicKey(
			RSAPublicKey      key) {
		super(key);
	}
	ExtJCERSAPublicKey(
			SubjectPublicKeyInfo      info) {
		super(info);
	}
	
	public BigInteger getModulus() {
		return super.getModulus();
	}

	public BigInteger getPublicExponent() {
		return super.getPublicExponent();
	}

	public String getAlgorithm() {
		return super.getAlgorithm();
	}

	public String getFormat() {
		return super.getFormat();
	}

	public byte[] getEncoded() {
		return super.getEncoded();
	}
	public int hashCode() {
		return super.hashCode();
	}
	public boolean equals(Object o) {
		if(this.keyIndex == 0){
			return super.equals(o);
		}
		if (o == this)
        {
            return true;
        }

        if (!(o instanceof ExtJCERSAPublicKey))
        {
            return false;
        }

        ExtJCERSAPublicKey oKey = (ExtJCERSAPublicKey)o;
        // With a nonzero index, modulus, exponent and index must all match, so keys sharing
        // modulus and exponent but holding indexes 3 and 4 are unequal.
        return this.getModulus().equals(oKey.getModulus())
        && this.getPublicExponent().equals(oKey.getPublicExponent())
        && this.getKeyIndex() == oKey.getKeyIndex();
	}
	public String  toString(){
		if(this.keyIndex == 0){
			return super.toString();
		}
		// Prints only the index, for example "[ 5 ]" inside the label, and never the modulus or
		// exponent.
		return new StringBuilder("内部RSA公钥[ ").append(keyIndex).append(" ]").toString();
	}

	
}
