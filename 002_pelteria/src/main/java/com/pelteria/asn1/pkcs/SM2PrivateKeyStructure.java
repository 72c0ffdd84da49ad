/*
 * Holds an SM2 private key as the ASN.1 SEQUENCE in the class comment. One constructor adopts an
 * existing sequence and the other builds one. The getters read the key and the optional public key
 * back from whichever sequence is held, and toASN1Object returns that sequence for encoding.
 */
package com.pelteria.asn1.pkcs;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.util.BigIntegers;

import java.math.BigInteger;
import java.util.Enumeration;

/**
 * SM2 私钥结构 (RFC 5915 ECPrivateKey 形式):
 * SEQUENCE { version 1, privateKey OCTET STRING(32), [0] parameters, [1] publicKey BIT STRING }
 */
public class SM2PrivateKeyStructure extends ASN1Encodable
{
    private ASN1Sequence seq;

    public SM2PrivateKeyStructure(
            ASN1Sequence seq)
    {
        this.seq = seq;
    }

    public SM2PrivateKeyStructure(
            BigInteger key,
            DERBitString publicKey,
            ASN1Encodable parameters)
    {
        // Left-pads the unsigned key to 32 bytes, e.g. a 31-byte value gets one leading zero; a
        // value longer than 32 bytes makes arraycopy throw.
        byte[] bytes = new byte[32];
        byte[] k = BigIntegers.asUnsignedByteArray(key);
        System.arraycopy(k, 0, bytes, 32 - k.length, k.length);

        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(new DERInteger(1));
        v.add(new DEROctetString(bytes));
        if (parameters != null)
        {
            // The explicit tags [0] and [1] are added only when given, always in that order.
            v.add(new DERTaggedObject(true, 0, parameters));
        }
        if (publicKey != null)
        {
            v.add(new DERTaggedObject(true, 1, publicKey));
        }
        this.seq = new DERSequence(v);
    }

    public BigInteger getKey()
    {
        // Element 1 is the octet string in both layouts; its bytes are read as a positive number
        // whatever the first bit.
        return new BigInteger(1, ASN1OctetString.getInstance(seq.getObjectAt(1)).getOctets());
    }

    public DERBitString getPublicKey()
    {
        // Searches by tag number rather than position, because [0] may be absent and move [1]
        // forward.
        Enumeration e = seq.getObjects();
        while (e.hasMoreElements())
        {
            Object o = e.nextElement();
            if (o instanceof ASN1TaggedObject && ((ASN1TaggedObject) o).getTagNo() == 1)
            {
                return DERBitString.getInstance((ASN1TaggedObject) o, true);
            }
        }
        return null;
    }

    public DERObject toASN1Object()
    {
        return seq;
    }
}
