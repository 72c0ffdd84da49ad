/*
 * Represents an RSA public key as a modulus and public exponent. It can be built from BouncyCastle
 * parameters, a JCA spec, another RSAPublicKey, or an X.509 SubjectPublicKeyInfo. getEncoded
 * re-creates the SubjectPublicKeyInfo with the rsaEncryption OID and NULL parameters. Equality
 * works against any RSAPublicKey implementation with the same two values.
 */
package com.pelteria.jce.provider;

import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.RSAPublicKeyStructure;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.crypto.params.RSAKeyParameters;

import java.io.IOException;
import java.math.BigInteger;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;

/**
 * RSA public key (modulus, public exponent), encoded as an X.509 SubjectPublicKeyInfo.
 */
public class JCERSAPublicKey implements RSAPublicKey {

	/**
	 * Keys are Serializable through java.security.Key, and this fixes the serialized form's
	 * version identity.
	 */
	static final long serialVersionUID = 2675817738516720772L;

	private BigInteger modulus;
	private BigInteger publicExponent;

	JCERSAPublicKey(RSAKeyParameters key) {
		this.modulus = key.getModulus();
		this.publicExponent = key.getExponent();
	}

	JCERSAPublicKey(RSAPublicKeySpec spec) {
		this.modulus = spec.getModulus();
		this.publicExponent = spec.getPublicExponent();
	}

	JCERSAPublicKey(RSAPublicKey key) {
		this.modulus = key.getModulus();
		this.publicExponent = key.getPublicExponent();
	}

	/**
	 * A parse failure becomes IllegalArgumentException with a fixed message, and the original
	 * IOException is not attached.
	 */
	JCERSAPublicKey(SubjectPublicKeyInfo info) {
		try {
			RSAPublicKeyStructure pubKey = new RSAPublicKeyStructure(
					(org.bouncycastle.asn1.ASN1Sequence) info.getPublicKey());
			this.modulus = pubKey.getModulus();
			this.publicExponent = pubKey.getPublicExponent();
		} catch (IOException e) {
			throw new IllegalArgumentException("invalid info structure in RSA public key");
		}
	}

	public BigInteger getModulus() {
		return modulus;
	}

	public BigInteger getPublicExponent() {
		return publicExponent;
	}

	public String getAlgorithm() {
		return "RSA";
	}

	public String getFormat() {
		return "X.509";
	}

	/**
	 * Each call builds a new DER encoding from the current modulus and exponent.
	 */
	public byte[] getEncoded() {
		SubjectPublicKeyInfo info = new SubjectPublicKeyInfo(
				new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, new DERNull()),
				new RSAPublicKeyStructure(getModulus(), getPublicExponent()).getDERObject());
		return info.getDEREncoded();
	}

	public int hashCode() {
		return this.getModulus().hashCode() ^ this.getPublicExponent().hashCode();
	}

	/**
	 * Compares through the interface, so keys from other providers compare equal when both numbers
	 * match.
	 */
	public boolean equals(Object o) {
		if (o == this) {
			return true;
		}
		if (!(o instanceof RSAPublicKey)) {
			return false;
		}
		RSAPublicKey key = (RSAPublicKey) o;
		return getModulus().equals(key.getModulus()) && getPublicExponent().equals(key.getPublicExponent());
	}

	public String toString() {
		String nl = System.getProperty("line.separator");
		return "RSA Public Key" + nl + "            modulus: " + this.getModulus().toString(16) + nl
				+ "    public exponent: " + this.getPublicExponent().toString(16) + nl;
	}
}
