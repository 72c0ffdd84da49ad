/*
 * Builds a CMS SignedData from signature bytes computed elsewhere. addSigner records each signer's
 * certificate, digest OID and attribute tables. generate turns each record into a SignerInfo
 * carrying the same signature bytes, optionally embeds the content, and wraps everything with the
 * parent generator's certificates and CRLs. Only signers added before generate appear in its
 * output.
 */
package com.pelteria.cms;

import com.pelteria.asn1.cms.CMSObjectIdentifiers;
import com.pelteria.asn1.pkcs.GBObjectIdentifiers;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.BERSet;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.asn1.cms.SignerIdentifier;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.TBSCertificateStructure;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

/**
 * Signed-data generator without a private key: the signer is named by its certificate and the
 * signature value, already computed over the content (no signed attributes), is the
 * {@link CMSProcessable#getContent()} of what {@link #generate} gets; {@code write} gives the
 * content that is encapsulated. Nothing is computed here, so the provider argument goes unused.
 */
public class CMSSignedDataGenerator extends CMSSignedGenerator
{
    /**
     * Each entry is {certificate, digest OID, signed attributes, unsigned attributes}, in
     * addSigner order, read back by index in generate.
     */
    private List<Object[]> signerInfs = new ArrayList<Object[]>();

    public void addSigner(X509Certificate cert, String digestOID, AttributeTable signedAttr,
            AttributeTable unsignedAttr) throws IllegalArgumentException
    {
        signerInfs.add(new Object[] { cert, digestOID, signedAttr, unsignedAttr });
    }

    public CMSSignedData generate(String contentType, CMSProcessable content, boolean encapsulate,
            String sigProvider) throws CMSException
    {
        ASN1EncodableVector digestAlgs = new ASN1EncodableVector();
        ASN1EncodableVector signers = new ASN1EncodableVector();
        // The content must be a byte[], or the cast throws; every signer gets this same value.
        byte[] signature = (byte[])content.getContent();
        for (Object[] s : signerInfs)
        {
            X509Certificate cert = (X509Certificate)s[0];
            // The digest algorithm always carries explicit NULL parameters.
            AlgorithmIdentifier digAlgId = new AlgorithmIdentifier(new DERObjectIdentifier((String)s[1]), DERNull.INSTANCE);
            // An RSA key gives rsaEncryption with NULL parameters; any other key gives the SM2 OID
            // with no parameters.
            AlgorithmIdentifier encAlgId = "RSA".equals(cert.getPublicKey().getAlgorithm())
                ? new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, DERNull.INSTANCE)
                : new AlgorithmIdentifier(GBObjectIdentifiers.sm2_1);
            try
            {
                // Issuer and serial come from the parsed TBS part of the certificate and form the
                // IssuerAndSerialNumber identifier.
                TBSCertificateStructure tbs = TBSCertificateStructure.getInstance(ASN1Object.fromByteArray(cert.getTBSCertificate()));
                SignerIdentifier sid = new SignerIdentifier(new IssuerAndSerialNumber(tbs.getIssuer(), tbs.getSerialNumber()));
                // Added once per signer, so two signers with the same digest give two entries.
                digestAlgs.add(digAlgId);
                signers.add(new SignerInfo(sid, digAlgId, getAttributeSet((AttributeTable)s[2]), encAlgId,
                    new DEROctetString(signature), getAttributeSet((AttributeTable)s[3])));
            }
            catch (IOException e)
            {
                throw new CMSException("encoding error.", e);
            }
            catch (CertificateEncodingException e)
            {
                throw new CMSException("error processing certs", e);
            }
        }

        DEROctetString octs = null;
        // Without encapsulation the content octets stay null, which gives a detached signature
        // whose data the verifier must supply.
        if (encapsulate)
        {
            ByteArrayOutputStream bOut = new ByteArrayOutputStream();
            try
            {
                content.write(bOut);
            }
            catch (IOException e)
            {
                throw new CMSException("encapsulation error.", e);
            }
            octs = new DEROctetString(bOut.toByteArray());
        }
        // The content type comes from the caller as a dotted OID string.
        ContentInfo encInfo = new ContentInfo(new DERObjectIdentifier(contentType), octs);
        // Certificates and CRLs are left out when the parent's lists are empty, because toSet then
        // returns null.
        SignedData sd = new SignedData(new DERSet(digestAlgs), encInfo, toSet(_certs), toSet(_crls), new DERSet(signers));
        // The outer signedData OID is inherited through CMSObjectIdentifiers from the Bouncy
        // Castle interface.
        return new CMSSignedData(new ContentInfo(CMSObjectIdentifiers.signedData, sd));
    }

    private static ASN1Set toSet(List<?> objs)
    {
        // Returns null rather than an empty set, so SignedData leaves the optional field out.
        if (objs.isEmpty())
        {
            return null;
        }
        ASN1EncodableVector v = new ASN1EncodableVector();
        for (Object o : objs)
        {
            // Each element must be a DEREncodable, or the cast throws.
            v.add((org.bouncycastle.asn1.DEREncodable)o);
        }
        return new BERSet(v);
    }
}
