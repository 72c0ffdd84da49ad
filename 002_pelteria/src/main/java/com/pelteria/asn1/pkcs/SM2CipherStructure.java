/*
 * Holds two integers, x and y, plus two byte arrays, and converts them to and from a four-element
 * DER SEQUENCE of INTEGER, INTEGER, OCTET STRING, OCTET STRING. Parsing and encoding use the same
 * order: x, y, M, C.
 */
package com.pelteria.asn1.pkcs;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;

import java.math.BigInteger;
import java.util.Enumeration;

public class SM2CipherStructure extends ASN1Encodable
{
    private BigInteger x;
    private BigInteger y;
    private byte[] M;
    private byte[] C;

    public SM2CipherStructure(
    		BigInteger x, 
    		BigInteger y, 
    		byte[] M, 
    		byte[] C)
    {
    	this.x = x;
        this.y = y;
        this.M = M;
        this.C = C;
    }
    
    public SM2CipherStructure(
        ASN1Sequence seq)
    {
        Enumeration e = seq.getObjects();

        // getPositiveValue reads the bytes as unsigned, so a value encoded without a leading zero
        // byte still comes back positive.
        this.x 	= ((DERInteger)e.nextElement()).getPositiveValue();
        this.y 	= ((DERInteger)e.nextElement()).getPositiveValue();
        // There is no count check: too few elements or a different type throws, and extra elements
        // are ignored.
        this.M 	= ((DEROctetString)e.nextElement()).getOctets();
        this.C  = ((DEROctetString)e.nextElement()).getOctets();
    }

	public BigInteger getX() {
		return x;
	}

	public BigInteger getY() {
		return y;
	}

	public byte[] getC() {
		return C;
	}

	public byte[] getM() {
		return M;
	}
    
    public DERObject toASN1Object()
    {
    	ASN1EncodableVector v = new ASN1EncodableVector();

    	v.add(new DERInteger(this.getX()));
    	v.add(new DERInteger(this.getY()));
        v.add(new DEROctetString(this.getM()));
        v.add(new DEROctetString(this.getC()));

        return new DERSequence(v);
    }

}
