/*
 * Represents an SM2 public key as affine x and y plus an optional device key index. It is built
 * either from SM2 key parameters, which carry the index, or from an X.509 SubjectPublicKeyInfo,
 * which leaves the index at 0. getEncoded writes id_ecPublicKey with the SM2 OID as its parameter,
 * and the key index is not part of that encoding. equals, hashCode and toString all take the index
 * into account.
 */
package com.pelteria.jce.provider;

import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import com.pelteria.asn1.pkcs.GBObjectIdentifiers;
import com.pelteria.asn1.pkcs.SM2PublicKeyStructure;
import com.pelteria.crypto.params.SM2PublicKeyParameters;

import java.math.BigInteger;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;

/**
 * SM2 public key (x, y). A non-zero keyIndex stands for a device key referred to by index.
 */
public class JCESM2PublicKey implements ECPublicKey {

	static final long serialVersionUID = 1L;

	private int keyIndex;
	private BigInteger x;
	private BigInteger y;

	public JCESM2PublicKey(SM2PublicKeyParameters pubkey) {
		this.keyIndex = pubkey.getKeyIndex();
		this.x = pubkey.getX();
		this.y = pubkey.getY();
	}

	/**
	 * construct an SM2 key from its SubjectPublicKeyInfo (the key bits are 04 || X || Y).
	 */
	public JCESM2PublicKey(SubjectPublicKeyInfo info) {
		SM2PublicKeyStructure pub = new SM2PublicKeyStructure(info.getPublicKeyData());
		this.x = pub.getQ().getAffineX();
		this.y = pub.getQ().getAffineY();
	}

	public String getAlgorithm() {
		return "SM2";
	}

	public String getFormat() {
		return "X.509";
	}

	/**
	 * Only the point is encoded. Two keys that differ only in keyIndex produce the same bytes.
	 */
	public byte[] getEncoded() {
		SubjectPublicKeyInfo info = new SubjectPublicKeyInfo(
				new AlgorithmIdentifier(X9ObjectIdentifiers.id_ecPublicKey, GBObjectIdentifiers.sm2),
				new SM2PublicKeyStructure(getW()).getDEREncoded());
		return info.getDEREncoded();
	}

	/**
	 * Creates a new ECPoint on each call from the stored coordinates.
	 */
	public ECPoint getW() {
		return new ECPoint(x, y);
	}

	public ECParameterSpec getParams() {
		// Curve parameters are not carried, as in JCESM2PrivateKey.
		return null;
	}

	public int getKeyIndex() {
		return keyIndex;
	}

	public BigInteger getX() {
		return x;
	}

	public BigInteger getY() {
		return y;
	}

	public int hashCode() {
		// XORs in keyIndex so that hashing stays consistent with equals, which also compares the
		// index.
		return x.hashCode() ^ y.hashCode() ^ keyIndex;
	}

	/**
	 * Only JCESM2PublicKey instances can be equal; any other ECPublicKey with the same point is
	 * not.
	 */
	public boolean equals(Object o) {
		if (!(o instanceof JCESM2PublicKey)) {
			return false;
		}
		JCESM2PublicKey oKey = (JCESM2PublicKey) o;
		return x.equals(oKey.x) && y.equals(oKey.y) && keyIndex == oKey.keyIndex;
	}

	public String toString() {
		// Keys with a non-zero index print only the index.
		if (this.keyIndex != 0) {
			return new StringBuilder("内部SM2公钥[ ").append(keyIndex).append(" ]").toString();
		}
		String nl = System.getProperty("line.separator");
		return "SM2 Public Key" + nl + "       AffineX: " + x.toString(16) + nl + "       AffineY: " + y.toString(16) + nl;
	}
}
