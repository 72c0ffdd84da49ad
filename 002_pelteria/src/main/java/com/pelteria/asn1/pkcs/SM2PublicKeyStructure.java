package com.pelteria.asn1.pkcs;

import com.pelteria.asn1.ASN1Encodable;
import com.pelteria.asn1.DERBitString;
import com.pelteria.asn1.DERObject;
import com.pelteria.asn1.DEROctetString;
import com.pelteria.util.BigIntegers;

import java.math.BigInteger;
import java.security.spec.ECPoint;

public class SM2PublicKeyStructure extends ASN1Encodable
{
    private BigInteger x;
    private BigInteger y;

    public SM2PublicKeyStructure(
            ECPoint Q)
    {
    	this.x = Q.getAffineX();
    	this.y = Q.getAffineY();
    }
    
    public SM2PublicKeyStructure(
            DERBitString publicKeyData)
    {
    	this(publicKeyData.getBytes());
    }

    // skips the leading point-format byte, then reads 32-byte X and Y
    public SM2PublicKeyStructure(
            byte[] octets)
    {
        // Input must hold at least 65 bytes, one leading byte followed by 32 bytes of X and 32 of
        // Y. Shorter input makes arraycopy throw.
        byte[] bytes = new byte[32];
        System.arraycopy(octets, 1, bytes, 0, 32);
        this.x = new BigInteger(1, bytes);
        // Reusing the buffer is fine because BigInteger does not keep the array it was built from.
        System.arraycopy(octets, 33, bytes, 0, 32);
        this.y = new BigInteger(1, bytes);
    }
    
    public ECPoint getQ()
    {
        return new ECPoint(x, y);
    }

    public DERObject toASN1Object()
    {
        // Output is 64 bytes, X then Y, each right-aligned and zero-padded to 32 bytes. For
        // example, a 31-byte X starts at offset 1. No leading format byte is written. A coordinate
        // longer than 32 bytes gives a negative offset, and arraycopy throws.
        byte bytes[] = new byte[64];
        byte[] x = BigIntegers.asUnsignedByteArray(this.x);
        byte[] y = BigIntegers.asUnsignedByteArray(this.y);
        System.arraycopy(x, 0, bytes, 32-x.length, x.length);
        System.arraycopy(y, 0, bytes, 64-y.length, y.length);
        return new DEROctetString(bytes, false);
    }

}
