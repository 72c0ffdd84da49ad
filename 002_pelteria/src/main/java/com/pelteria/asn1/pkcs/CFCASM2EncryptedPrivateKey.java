/*
 * Models a three-element SEQUENCE of content type OID, algorithm OID and encrypted key bytes,
 * which CFCASM2Data uses as its second element. Instances come from a parsed sequence, a tagged
 * object or their parts. getInstance returns an existing instance unchanged and wraps a bare
 * sequence. Encoding writes the same three fields back as a DER sequence, in the order that
 * parsing reads them.
 */
package com.pelteria.asn1.pkcs;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DERSequence;

import java.util.Enumeration;

/**
 * The CFCASM2EncryptedPrivateKey object.
 * <pre>
 *  CFCASM2EncryptedPrivateKey ::= SEQUENCE {
 * 			contentType OBJECT IDENTIFIER,
 *      	encryptedAlg OBJECT IDENTIFIER,
 *         	encryptedKey OCTET STRING
 *  }
 * </pre>
 */
public class CFCASM2EncryptedPrivateKey
    extends ASN1Encodable
{

    private DERObjectIdentifier contentType;
    private DERObjectIdentifier encryptedAlg;
    private ASN1OctetString encryptedKey;

    public static CFCASM2EncryptedPrivateKey getInstance(
        ASN1TaggedObject obj,
        boolean isExplicit)
    {
        // Unwraps the tagged object with the one-argument ASN1Sequence.getInstance, then reuses
        // the Object factory.
        return getInstance(ASN1Sequence.getInstance(obj));
    }

    public static CFCASM2EncryptedPrivateKey getInstance(
        Object obj)
    {
        if (obj instanceof CFCASM2EncryptedPrivateKey)
        {
            return (CFCASM2EncryptedPrivateKey)obj;
        }
        else if (obj instanceof ASN1Sequence)
        {
            return new CFCASM2EncryptedPrivateKey((ASN1Sequence)obj);
        }

        // A null argument throws NullPointerException here rather than IllegalArgumentException.
        throw new IllegalArgumentException("unknown object in factory: " + obj.getClass().getName());
    }

    public CFCASM2EncryptedPrivateKey(
            DERObjectIdentifier contentType,
            DERObjectIdentifier encryptedAlg,
            ASN1OctetString encryptedKey)
    {
        this.contentType = contentType;
        this.encryptedAlg = encryptedAlg;
        this.encryptedKey = encryptedKey;
    }

    public CFCASM2EncryptedPrivateKey(
        ASN1Sequence seq)
    {
        try
        {
            Enumeration e = seq.getObjects();
            // Fields are read strictly by position. A cast failure or a missing element is caught
            // below and rethrown as IllegalArgumentException without the cause, and extra elements
            // are ignored.
            this.contentType = (DERObjectIdentifier)e.nextElement();
            this.encryptedAlg = (DERObjectIdentifier)e.nextElement();
            // This is typed as ASN1OctetString, so any octet string subclass is accepted here,
            // whereas CFCASM2ContentInfo casts its content to DEROctetString.
            this.encryptedKey = (ASN1OctetString) (e.nextElement());
        }
        catch (Exception ex)
        {
            throw new IllegalArgumentException("Error recoverying private key from sequence");
        }
    }


    public DERObjectIdentifier getContentType()
    {
        return contentType;
    }

    public DERObjectIdentifier getEncryptedAlg()
    {
        return encryptedAlg;
    }

    public ASN1OctetString getEncryptedKey()
    {
        return encryptedKey;
    }

    /**
     * Produce an object suitable for an ASN1OutputStream.
     * <pre>
     *  CFCASM2EncryptedPrivateKey ::= SEQUENCE {
     * 			contentType OBJECT IDENTIFIER,
     *      	encryptedAlg OBJECT IDENTIFIER,
     *         	encryptedKey OCTET STRING
     *  }
     * </pre>
     */
    public DERObject toASN1Object()
    {
        ASN1EncodableVector v = new ASN1EncodableVector();

        v.add(contentType);
        v.add(encryptedAlg);
        v.add(encryptedKey);
        
        return new DERSequence(v);
    }
}
