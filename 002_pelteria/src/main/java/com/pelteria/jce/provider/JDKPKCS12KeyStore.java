/*
 * Extends BouncyCastle's PKCS#12 keystore so that decrypted private keys labelled SM2 become
 * JCESM2PrivateKey. All other keys are left to the base class.
 */
package com.pelteria.jce.provider;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import com.pelteria.asn1.pkcs.GBObjectIdentifiers;

import java.io.IOException;
import java.security.PrivateKey;

/**
 * PKCS#12 密钥库 (BouncyCastle): 证书由本提供者的 X.509 工厂构造, SM2 私钥为 JCESM2PrivateKey.
 */
public class JDKPKCS12KeyStore extends org.bouncycastle.jce.provider.JDKPKCS12KeyStore {

	/**
	 * Passes a provider instance and two PBE algorithm OIDs to the base class, which uses them
	 * when it encrypts stored entries.
	 */
	public JDKPKCS12KeyStore() {
		super(new JKunitrustProvider(), PKCSObjectIdentifiers.pbeWithSHAAnd3_KeyTripleDES_CBC,
				PKCSObjectIdentifiers.pbewithSHAAnd40BitRC2_CBC);
	}

	/**
	 * Decrypts the data once to inspect the algorithm. For non-SM2 keys, the original encrypted
	 * bytes are passed to super, which decrypts them again on its own.
	 */
	protected PrivateKey unwrapKey(AlgorithmIdentifier algId, byte[] data, char[] password, boolean wrongPKCS12Zero)
			throws IOException {
		PrivateKeyInfo info = new PrivateKeyInfo((ASN1Sequence) ASN1Object.fromByteArray(
				cryptData(false, algId, password, wrongPKCS12Zero, data)));
		AlgorithmIdentifier alg = info.getAlgorithmId();
		// SM2 is recognised either as the algorithm OID or as the parameter of a generic EC
		// algorithm identifier, the second matching the layout JCESM2PublicKey writes.
		if (GBObjectIdentifiers.sm2.equals(alg.getObjectId()) || GBObjectIdentifiers.sm2.equals(alg.getParameters())) {
			return new JCESM2PrivateKey(info);
		}
		return super.unwrapKey(algId, data, password, wrongPKCS12Zero);
	}
}
