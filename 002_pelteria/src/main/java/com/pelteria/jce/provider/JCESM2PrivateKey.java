/*
 * Holds an SM2 private key as an ECPrivateKey: the scalar s, an optional public point (x, y) and
 * an integer key index. The index comes straight from SM2PrivateKeyParameters, while the spec,
 * structure and PKCS#8 constructors pass s through setS, which reads a small non-negative s as an
 * index. getEncoded rebuilds a PKCS#8 PrivateKeyInfo from s and the point. equals and hashCode
 * combine s with the index, and PKCS#12 bag attributes are delegated to a carrier object.
 */
package com.pelteria.jce.provider;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DERObjectIdentifier;
import com.pelteria.asn1.pkcs.GBObjectIdentifiers;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import com.pelteria.asn1.pkcs.SM2PrivateKeyStructure;
import com.pelteria.asn1.pkcs.SM2PublicKeyStructure;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import com.pelteria.crypto.params.SM2PrivateKeyParameters;
import com.pelteria.crypto.params.SM2PublicKeyParameters;
import org.bouncycastle.jce.interfaces.PKCS12BagAttributeCarrier;

import java.math.BigInteger;
import java.security.interfaces.ECPrivateKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPrivateKeySpec;
import java.util.Enumeration;

public class JCESM2PrivateKey implements ECPrivateKey, PKCS12BagAttributeCarrier {

	
	static final long serialVersionUID = -8145849727580266753L;
	private PKCS12BagAttributeCarrierImpl   attrCarrier = new PKCS12BagAttributeCarrierImpl();
	

	/**
	 * Threshold for setS: only an s strictly below 50 is read as a key index.
	 */
	private static BigInteger MAX_KEY_INDEX = new BigInteger("50");

	private int keyIndex;

	private BigInteger s;
	private BigInteger x;
	private BigInteger y;
	
	public int getKeyIndex() {
		return keyIndex;
	}

	// a non-negative value below MAX_KEY_INDEX denotes an internal key index
	private void setS(BigInteger s) {
		// s.max(50) equals s when s is 50 or more, so the branch below runs only for s below 50.
		// For example s = 7 gives keyIndex 7, while s = 50 or s = -3 leave it 0. A null s throws
		// NullPointerException here.
		BigInteger mk = s.max(MAX_KEY_INDEX);
		if(!s.equals(mk)
				){
			if(s.signum() >= 0)
			this.keyIndex = s.intValue();	
		}
		// s is stored in every case, so an index-valued key still returns that small number from
		// getS.
		this.s = s;
	}
	public JCESM2PrivateKey(SM2PrivateKeyParameters prikey,SM2PublicKeyParameters pubkey){
		// The index is taken as given rather than derived from d, so setS's threshold does not
		// apply on this path.
		this.keyIndex = prikey.getKeyIndex();
		this.s = prikey.getD();
		this.x = pubkey.getX();
		this.y = pubkey.getY();
	}

	public JCESM2PrivateKey(ECPrivateKeySpec spec){
		// A spec carries no public point, so x and y stay null and getEncoded omits the public
		// key.
		this.setS(spec.getS());
	}
	
	public JCESM2PrivateKey(
			SM2PrivateKeyStructure      key) {
			this.setS(key.getKey());
			
			DERBitString  publicKey = key.getPublicKey();
			// The public key is optional; when it is absent, x and y stay null.
			if(publicKey != null){
				SM2PublicKeyStructure pub = new SM2PublicKeyStructure(publicKey);
				this.x = pub.getQ().getAffineX();
				this.y = pub.getQ().getAffineY();
			}

	}

	/**
     * construct an SM2 key from its DER encoding.
     */
    public JCESM2PrivateKey(PrivateKeyInfo info)
	    {
        // Any failure here, such as the private key not being an ASN.1 sequence, is rethrown as
        // IllegalArgumentException without the original cause.
        try {
			SM2PrivateKeyStructure   key = new SM2PrivateKeyStructure((ASN1Sequence)info.getPrivateKey());
		
			this.setS(key.getKey());
			
			DERBitString  publicKey = key.getPublicKey();
			if(publicKey != null){
				SM2PublicKeyStructure pub = new SM2PublicKeyStructure(publicKey);
				this.x = pub.getQ().getAffineX();
				this.y = pub.getQ().getAffineY();
			}
		} catch (Exception e) {
            throw new IllegalArgumentException("invalid info structure in SM2 public key");

		}
	}

	
    public String getAlgorithm() {
		return "SM2";
	}
	public String getFormat() {
		return "PKCS#8";
	}
	public byte[] getEncoded() {
		DERBitString bs = null;
		// The public point is embedded only when both coordinates are set; otherwise bs stays
		// null.
		if(x != null && y !=null){
			
			bs = new DERBitString(
				new SM2PublicKeyStructure(new ECPoint(x,y)).getDEREncoded());
		}
		SM2PrivateKeyStructure keyStructure = new SM2PrivateKeyStructure(s,bs,GBObjectIdentifiers.sm2);

		// The generic EC public key OID is paired with the SM2 OID as its parameter.
		PrivateKeyInfo info = new PrivateKeyInfo(
				new AlgorithmIdentifier(X9ObjectIdentifiers.id_ecPublicKey, GBObjectIdentifiers.sm2),
																					keyStructure.getDERObject());
		return info.getDEREncoded();
	}

	public int hashCode() {
		// XORs the hash of s with the index, using the same two values equals compares, so equal
		// keys hash alike.
		return this.getS().hashCode() ^ this.getKeyIndex();         
	}
	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals(Object o) {
		if (o == this)
        {
            return true;
        }

        if (!(o instanceof JCESM2PrivateKey))
        {
            return false;
        }

        JCESM2PrivateKey oKey = (JCESM2PrivateKey)o;
        // Only s and the index are compared, so keys with the same s but different or missing
        // points are equal.
        return this.getS().equals(oKey.getS())
        && this.getKeyIndex() == oKey.getKeyIndex();
	}
	/* (non-Javadoc)
	 * @see java.security.interfaces.ECPrivateKey#getS()
	 */
	public BigInteger getS() {
		return this.s;
	}

	
	public BigInteger getX() {

		return this.x;
	}

	
	public BigInteger getY() {
		return this.y;
	}

	public ECParameterSpec getParams() {
		// No curve parameters are exposed; callers get null.
		return null;
	}

	public void setBagAttribute(
	        DERObjectIdentifier oid,
	        DEREncodable        attribute)
	    {
	        attrCarrier.setBagAttribute(oid, attribute);
	    }

	    public DEREncodable getBagAttribute(
	        DERObjectIdentifier    oid)
	    {
	        return attrCarrier.getBagAttribute(oid);
	    }

	    public Enumeration getBagAttributeKeys()
	    {
	        return attrCarrier.getBagAttributeKeys();
	    }
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		String str = "";
		// Index 0 prints s and any coordinates in hex; a nonzero index prints only an index label.
		if(this.keyIndex == 0){
			StringBuffer    buf = new StringBuffer();
	        String          nl = System.getProperty("line.separator");

	        buf.append("SM2 Private Key").append(nl);
	        buf.append("             S: ").append(this.s.toString(16)).append(nl);
	        if(this.x != null && this.y != null){
	        buf.append("       AffineX: ").append(this.x.toString(16)).append(nl);
	        buf.append("       AffineY: ").append(this.y.toString(16)).append(nl);
	        }
	        
	        str = buf.toString();
		}else{
			str = new StringBuilder("内部SM2私钥[ ").append(keyIndex).append(" ]").toString();
		}
		return str;
	}
	

}
