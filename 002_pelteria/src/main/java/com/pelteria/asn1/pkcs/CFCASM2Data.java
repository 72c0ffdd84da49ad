/*
 * Parses and builds a versioned SEQUENCE that pairs an encrypted private key with a content info,
 * and hands each nested sequence to its own class. Parsing checks that the version is 1 and turns
 * anything malformed into one generic IllegalArgumentException. Encoding always writes version 1
 * back, so a round trip keeps the three fields in order. The version is not stored as a field.
 */
package com.pelteria.asn1.pkcs;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERSequence;

import java.math.BigInteger;
import java.util.Enumeration;

/**
 * The CFCASM2Data object.
 * <pre>
 * CFCASM2Data ::= SEQUENCE {
 * 			  version   INTEGER,
 *            encryptedPrivateKey CFCASM2EncryptedPrivateKey,
 *            contentInfo CFCASM2ContentInfo
 *        	}
 * </pre>
 */
public class CFCASM2Data
    extends ASN1Encodable
{
    private CFCASM2EncryptedPrivateKey encryptedPrivateKey;
    private CFCASM2ContentInfo contentInfo;

    public static CFCASM2Data getInstance(
        ASN1TaggedObject obj,
        boolean isExplicit)
    {
        // The tagged object is unwrapped to its sequence first, following isExplicit, and then
        // goes through the Object factory below.
        return getInstance(ASN1Sequence.getInstance(obj, isExplicit));
    }

    public static CFCASM2Data getInstance(
        Object obj)
    {
        if (obj instanceof CFCASM2Data)
        {
            return (CFCASM2Data)obj;
        }
        else if (obj instanceof ASN1Sequence)
        {
            return new CFCASM2Data((ASN1Sequence)obj);
        }

        throw new IllegalArgumentException("unknown object in factory: " + obj.getClass().getName());
    }

    public CFCASM2Data(CFCASM2EncryptedPrivateKey encryptedPrivateKey,
    		CFCASM2ContentInfo contentInfo)
    {
        this.encryptedPrivateKey = encryptedPrivateKey;
        this.contentInfo = contentInfo;
    }

    public CFCASM2Data(
        ASN1Sequence seq)
    {
        try
        {
            Enumeration e = seq.getObjects();

            BigInteger version = ((DERInteger)e.nextElement()).getValue();

            // Only version 1 is accepted, which matches the constant that toASN1Object writes.
            if (version.intValue() != 1)
            {
                throw new IllegalArgumentException("wrong version for CFCA SM2 object");
            }

            // The nested structures are parsed in declaration order, and each cast assumes the
            // element is a sequence.
            this.encryptedPrivateKey = new CFCASM2EncryptedPrivateKey((ASN1Sequence)e.nextElement());
            this.contentInfo = new CFCASM2ContentInfo((ASN1Sequence)e.nextElement());
        }
        catch (Exception ex)
        {
            // This catch also takes the version error thrown above. Every parse failure, whether a
            // bad cast, a short sequence or a wrong version, therefore surfaces with this one
            // message and no cause.
            throw new IllegalArgumentException("Error recoverying CFCA SM2 object from sequence");
        }
    }


    public CFCASM2EncryptedPrivateKey getEncryptedPrivateKey()
	{
		return encryptedPrivateKey;
	}

	/**
     * Produce an object suitable for an ASN1OutputStream.
     * <pre>
     * CFCASM2Data ::= SEQUENCE {
     * 			  version   INTEGER,
     *            encryptedPrivateKey CFCASM2EncryptedPrivateKey,
     *            contentInfo CFCASM2ContentInfo
     *       	}
     * </pre>
     */
    public DERObject toASN1Object()
    {
        ASN1EncodableVector v = new ASN1EncodableVector();

        v.add(new DERInteger(1));
        v.add(encryptedPrivateKey);
        v.add(contentInfo);

        return new DERSequence(v);
    }

	public CFCASM2ContentInfo getContentInfo() {
		return this.contentInfo;
	}
}
