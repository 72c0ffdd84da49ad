/*
 * Holds a two-field ASN.1 pair made of a content type OID and octet-string content, built either
 * from a parsed sequence or from its parts, and encoded again as a sequence in the same order.
 * CFCASM2Data parses one of these as its last element.
 */
package com.pelteria.asn1.pkcs;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.BERSequence;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;

import java.util.Enumeration;

/**
 * a content info
 *
 * <pre>
 *  CFCASM2ContentInfo ::= SEQUENCE {
 * 			contentType OBJECT IDENTIFIER,
 * 			content OCTET STRING
 *  }
 * </pre>
 */
public class CFCASM2ContentInfo extends ASN1Encodable
    implements PKCSObjectIdentifiers
{

    private DERObjectIdentifier contentType;
    private DEROctetString content;

    public static CFCASM2ContentInfo getInstance(
        Object obj)
    {
        if (obj instanceof CFCASM2ContentInfo)
        {
            return (CFCASM2ContentInfo)obj;
        }
        else if (obj instanceof ASN1Sequence)
        {
            return new CFCASM2ContentInfo((ASN1Sequence)obj);
        }

        // Anything else is rejected, including a tagged object, and a null argument fails earlier
        // with a NullPointerException from getClass.
        throw new IllegalArgumentException("unknown object in factory: " + obj.getClass().getName());
    }

    public CFCASM2ContentInfo(
        ASN1Sequence seq)
    {
        Enumeration e = seq.getObjects();
        // Elements are read by position with no count check. Fewer than two throws
        // NoSuchElementException, a wrong type throws ClassCastException, and extra elements are
        // ignored.
        contentType = (DERObjectIdentifier)e.nextElement();
        content =(DEROctetString)(e.nextElement());
    }

    public CFCASM2ContentInfo(
        DERObjectIdentifier contentType,
        DEROctetString content)
    {
        this.contentType = contentType;
        this.content = content;
    }

    public DERObjectIdentifier getContentType()
    {
        return contentType;
    }

    public DEROctetString getContent()
    {
        return content;
    }


    /**
     * Produce an object suitable for an ASN1OutputStream.
     * <pre>
     *  CFCASM2ContentInfo ::= SEQUENCE {
     * 			contentType OBJECT IDENTIFIER,
     * 			content OCTET STRING
     *  }
     * </pre>
     *
     * The sequence is encoded as BER.
     */
    public DERObject toASN1Object()
    {
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(contentType);
        v.add(content);
        // This is written as a BERSequence, while CFCASM2Data and CFCASM2EncryptedPrivateKey build
        // DERSequence.
        return new BERSequence(v);
    }

}
