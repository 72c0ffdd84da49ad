package com.pelteria.asn1.pkcs;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.util.BigIntegers;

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
        // Output is 65 bytes: the uncompressed-point byte 04, then X and Y, each right-aligned and
        // zero-padded to 32 bytes, as the byte[] constructor reads them back. For example, a
        // 31-byte X starts at offset 2. A coordinate longer than 32 bytes gives a negative offset,
        // and arraycopy throws.
        byte bytes[] = new byte[65];
        bytes[0] = 0x04;
        byte[] x = BigIntegers.asUnsignedByteArray(this.x);
        byte[] y = BigIntegers.asUnsignedByteArray(this.y);
        System.arraycopy(x, 0, bytes, 33-x.length, x.length);
        System.arraycopy(y, 0, bytes, 65-y.length, y.length);
        return new DEROctetString(bytes);
    }

    /**
     * The point alone, without the OCTET STRING header, as it stands in a public key BIT STRING.
     */
    public byte[] getDEREncoded()
    {
        return ((DEROctetString) toASN1Object()).getOctets();
    }

}
