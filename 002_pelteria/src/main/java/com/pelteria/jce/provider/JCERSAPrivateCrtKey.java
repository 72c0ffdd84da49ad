/*
 * Represents an RSA private key with its CRT components. Every package-visible constructor gathers
 * the eight values from a different source: BouncyCastle parameters, a JCA key spec, another
 * RSAPrivateCrtKey, a PKCS#8 PrivateKeyInfo, or an RSA private key structure. Each one funnels
 * into the private constructor that stores them in fields. getEncoded rebuilds the PKCS#8 form
 * from the getters, while equals and hashCode use only the modulus and both exponents.
 */
package com.pelteria.jce.provider;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.pkcs.RSAPrivateKeyStructure;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters;

import java.math.BigInteger;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.RSAPrivateCrtKeySpec;

/**
 * RSA private key with its CRT factors, encoded as PKCS#8.
 */
public class JCERSAPrivateCrtKey implements RSAPrivateCrtKey {

	/**
	 * Keys are Serializable through java.security.Key, and this pins the serialized form's
	 * identity.
	 */
	static final long serialVersionUID = 7834723820638524718L;

	private BigInteger modulus;
	private BigInteger privateExponent;
	private BigInteger publicExponent;
	private BigInteger primeP;
	private BigInteger primeQ;
	private BigInteger primeExponentP;
	private BigInteger primeExponentQ;
	private BigInteger crtCoefficient;

	/**
	 * The parameter object's getExponent() is the private exponent and is passed in the d
	 * position.
	 */
	JCERSAPrivateCrtKey(RSAPrivateCrtKeyParameters key) {
		this(key.getModulus(), key.getPublicExponent(), key.getExponent(), key.getP(), key.getQ(),
				key.getDP(), key.getDQ(), key.getQInv());
	}

	JCERSAPrivateCrtKey(RSAPrivateCrtKeySpec spec) {
		this(spec.getModulus(), spec.getPublicExponent(), spec.getPrivateExponent(), spec.getPrimeP(),
				spec.getPrimeQ(), spec.getPrimeExponentP(), spec.getPrimeExponentQ(), spec.getCrtCoefficient());
	}

	JCERSAPrivateCrtKey(RSAPrivateCrtKey key) {
		this(key.getModulus(), key.getPublicExponent(), key.getPrivateExponent(), key.getPrimeP(),
				key.getPrimeQ(), key.getPrimeExponentP(), key.getPrimeExponentQ(), key.getCrtCoefficient());
	}

	/**
	 * The inner private-key field must be an ASN.1 SEQUENCE, otherwise the cast throws
	 * ClassCastException.
	 */
	JCERSAPrivateCrtKey(PrivateKeyInfo info) {
		this(new RSAPrivateKeyStructure((ASN1Sequence) info.getPrivateKey()));
	}

	JCERSAPrivateCrtKey(RSAPrivateKeyStructure key) {
		this(key.getModulus(), key.getPublicExponent(), key.getPrivateExponent(), key.getPrime1(),
				key.getPrime2(), key.getExponent1(), key.getExponent2(), key.getCoefficient());
	}

	/**
	 * The argument order is n, e, d, p, q, dp, dq, qinv, and every caller passes its values in
	 * this order.
	 */
	private JCERSAPrivateCrtKey(BigInteger n, BigInteger e, BigInteger d, BigInteger p, BigInteger q,
			BigInteger dp, BigInteger dq, BigInteger qinv) {
		this.modulus = n;
		this.publicExponent = e;
		this.privateExponent = d;
		this.primeP = p;
		this.primeQ = q;
		this.primeExponentP = dp;
		this.primeExponentQ = dq;
		this.crtCoefficient = qinv;
	}

	public String getAlgorithm() {
		return "RSA";
	}

	public String getFormat() {
		return "PKCS#8";
	}

	/**
	 * The encoding is produced anew on each call: PKCS#8 PrivateKeyInfo with the rsaEncryption
	 * OID, NULL parameters, and the full CRT structure.
	 */
	public byte[] getEncoded() {
		PrivateKeyInfo info = new PrivateKeyInfo(new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, new DERNull()),
				new RSAPrivateKeyStructure(getModulus(), getPublicExponent(), getPrivateExponent(), getPrimeP(),
						getPrimeQ(), getPrimeExponentP(), getPrimeExponentQ(), getCrtCoefficient()).getDERObject());
		return info.getDEREncoded();
	}

	public BigInteger getModulus() {
		return modulus;
	}

	public BigInteger getPrivateExponent() {
		return privateExponent;
	}

	public BigInteger getPublicExponent() {
		return publicExponent;
	}

	public BigInteger getPrimeP() {
		return primeP;
	}

	public BigInteger getPrimeQ() {
		return primeQ;
	}

	public BigInteger getPrimeExponentP() {
		return primeExponentP;
	}

	public BigInteger getPrimeExponentQ() {
		return primeExponentQ;
	}

	public BigInteger getCrtCoefficient() {
		return crtCoefficient;
	}

	/**
	 * Uses the same three values that equals compares, so equal keys hash equally.
	 */
	public int hashCode() {
		return getModulus().hashCode() ^ getPublicExponent().hashCode() ^ getPrivateExponent().hashCode();
	}

	/**
	 * Any RSAPrivateCrtKey implementation with the same modulus and exponents counts as equal. The
	 * CRT factors are not compared.
	 */
	public boolean equals(Object o) {
		if (o == this) {
			return true;
		}
		if (!(o instanceof RSAPrivateCrtKey)) {
			return false;
		}
		RSAPrivateCrtKey key = (RSAPrivateCrtKey) o;
		return getModulus().equals(key.getModulus()) && getPublicExponent().equals(key.getPublicExponent())
				&& getPrivateExponent().equals(key.getPrivateExponent());
	}

	/**
	 * Prints only the modulus and public exponent.
	 */
	public String toString() {
		String nl = System.getProperty("line.separator");
		return "RSA Private CRT Key" + nl + "            modulus: " + getModulus().toString(16) + nl
				+ "    public exponent: " + getPublicExponent().toString(16) + nl;
	}
}
