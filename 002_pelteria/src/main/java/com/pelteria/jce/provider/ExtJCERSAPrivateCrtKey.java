/*
 * An RSA CRT private key that may stand for a key held inside the device, marked by a nonzero
 * keyIndex. When the index is 0, hashing, equality and toString behave as in the parent class.
 * When it is nonzero, they use only the modulus, the public exponent and the index. getEncoded
 * always emits a PKCS#8 PrivateKeyInfo built from the current component values.
 */
package com.pelteria.jce.provider;

import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.pkcs.RSAPrivateKeyStructure;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import com.pelteria.crypto.params.ExtRSAPrivateCrtKeyParameters;
import org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters;

import java.math.BigInteger;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.RSAPrivateCrtKeySpec;

public class ExtJCERSAPrivateCrtKey extends JCERSAPrivateCrtKey {
	private static final long serialVersionUID = 2883451835712788964L;

	/**
	 * 0 means an ordinary key; only the parameters constructor and the PrivateKeyInfo constructor
	 * set another value.
	 */
	private int keyIndex;

	public int getKeyIndex() {
		return keyIndex;
	}
	
	ExtJCERSAPrivateCrtKey(RSAPrivateCrtKeyParameters key) {
		super(key);
		// An index is copied only when the parameters carry one; plain parameters leave 0.
		if(key instanceof ExtRSAPrivateCrtKeyParameters){
			keyIndex = ((ExtRSAPrivateCrtKeyParameters) key).getKeyIndex();
		}
	}

	ExtJCERSAPrivateCrtKey(RSAPrivateCrtKeySpec spec) {
		super(spec);
	}

	ExtJCERSAPrivateCrtKey(RSAPrivateCrtKey key) {
		super(key);
	}

	ExtJCERSAPrivateCrtKey(PrivateKeyInfo info){
		super(info);
		BigInteger d = super.getPrivateExponent();
		int index = d.intValue();
		//如果私钥指数为内部标识
		if (index > 0 && index < 50 && d.bitLength() < 32) { 
			keyIndex = index;		
		}
	}

	ExtJCERSAPrivateCrtKey(RSAPrivateKeyStructure key) {
		super(key);
	}
	
	@Override
	public String getFormat(){
		return "PKCS#8";
	}

	@Override
	public byte[] getEncoded() {
		RSAPrivateKeyStructure keyStructure=new RSAPrivateKeyStructure(getModulus(), getPublicExponent(), getPrivateExponent(), getPrimeP(),
						getPrimeQ(), getPrimeExponentP(), getPrimeExponentQ(), getCrtCoefficient());
		// The algorithm identifier is rsaEncryption with explicit NULL parameters, wrapping the
		// DER-encoded RSAPrivateKey structure.
		PrivateKeyInfo info = new PrivateKeyInfo(new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption,new DERNull()),keyStructure.getDERObject());  
		return info.getDEREncoded();
	}
	@Override
	public BigInteger getPublicExponent(){
		return super.getPublicExponent();
	}

	@Override
	public BigInteger getPrimeP() {
		return super.getPrimeP();
	}

	@Override
	public BigInteger getPrimeQ() {
		return super.getPrimeQ();
	}

	@Override
	public BigInteger getPrimeExponentP() {
		return super.getPrimeExponentP();
	}

	@Override
	public BigInteger getPrimeExponentQ() {
		return super.getPrimeExponentQ();
	}

	@Override
	public BigInteger getCrtCoefficient() {
		return super.getCrtCoefficient();
	}

	@Override
	public int hashCode() {
		if (keyIndex == 0) {
			return super.hashCode();
		}
		// Matches equals for indexed keys, because both rely only on the modulus and the public
		// exponent.
		return getModulus().hashCode() ^ getPublicExponent().hashCode();
	}

	@Override
	public boolean equals(Object o) {
		
		if(keyIndex == 0){
			return super.equals(o); 
		}
		
		if (o == this) {
			return true;
		}
		
		if (!(o instanceof ExtJCERSAPrivateCrtKey)) {
			return false;
		}
		
		ExtJCERSAPrivateCrtKey key = (ExtJCERSAPrivateCrtKey)o;
		
		// Two indexed keys are equal when the modulus, the public exponent and the index all
		// match; the private components are not compared.
		if (getModulus().equals(key.getModulus())&&getPublicExponent().equals(key.getPublicExponent())&&getKeyIndex() == key.getKeyIndex())
			return true;
		else
			return false;
	}

	@Override
	public String toString() {
		if(keyIndex == 0){
			return super.toString();
		}
		// Shows only the index, so no key components appear in the text.
		return new StringBuilder()
		.append("内部RSA私钥[ ")
		.append(keyIndex).append(" ]").toString();
	}
}
