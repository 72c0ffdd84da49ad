/*
 * Registers the provider's algorithm table. Each put maps a JCA key of the form "Type.Algorithm"
 * to the class name the framework instantiates. alias adds "Alg.Alias.Type.Name" entries that
 * point back to an algorithm registered here. Services come from this package or from BouncyCastle
 * classes named by string. All entries are made in the constructor, so an instance must be added
 * to Security before getInstance(..., PROVIDER_NAME) can find them.
 */
package com.pelteria.jce.provider;

import java.security.Provider;

/**
 * 国密 JCE 提供者 "JKunitrustJCE"
 */
public final class JKunitrustProvider extends Provider {

	private static final long serialVersionUID = 1L;

	public static final String PROVIDER_NAME = "JKunitrustJCE";

	/**
	 * Prefixes joined to simple class names. A wrong name shows up only when that service is
	 * requested, because the class is loaded by name at that point.
	 */
	private static final String P = "com.pelteria.jce.provider.";
	private static final String BC = "org.bouncycastle.jce.provider.";

	public JKunitrustProvider() {
		super(PROVIDER_NAME, 1.0, "JKunitrust JCE provider (SM2, SM3, SM4, RSA)");

		// 证书, 证书库, 密钥库
		put("CertificateFactory.X.509", P + "JDKX509CertificateFactory");
		put("Alg.Alias.CertificateFactory.X509", "X.509");
		put("CertStore.Collection", BC + "CertStoreCollectionSpi");
		put("KeyStore.PKCS12", P + "JDKPKCS12KeyStore");
		put("KeyStore.CFCASM2", P + "JDKCFCASM2KeyStore");
		put("Alg.Alias.KeyStore.SM2", "CFCASM2");

		// 摘要
		put("MessageDigest.SHA-1", BC + "JDKMessageDigest$SHA1");
		alias("MessageDigest", "SHA-1", "SHA1", "SHA", "1.3.14.3.2.26");
		put("MessageDigest.SHA-256", BC + "JDKMessageDigest$SHA256");
		alias("MessageDigest", "SHA-256", "SHA256", "2.16.840.1.101.3.4.2.1");
		put("MessageDigest.SM3", P + "JDKSM3Digest");
		alias("MessageDigest", "SM3", "1.2.156.10197.1.401");

		// 签名
		put("Signature.SHA1WithRSA", BC + "JDKDigestSignature$SHA1WithRSAEncryption");
		alias("Signature", "SHA1WithRSA", "1.2.840.113549.1.1.5");
		put("Signature.SHA256WithRSA", BC + "JDKDigestSignature$SHA256WithRSAEncryption");
		alias("Signature", "SHA256WithRSA", "1.2.840.113549.1.1.11");
		put("Signature.SM3WithSM2", P + "JDKSM2Signature");
		alias("Signature", "SM3WithSM2", "1.2.156.10197.1.501", "1.2.156.10197.1.401WITH1.2.156.10197.1.301.1");

		// 非对称
		put("KeyPairGenerator.SM2", P + "JDKSM2KeyPairGenerator");
		put("Cipher.SM2", P + "JDKSM2Cipher$SM2GBEncoding");
		put("Cipher.RSA", BC + "JCERSACipher$NoPadding");
		put("Cipher.RSA/ECB/PKCS1Padding", BC + "JCERSACipher$PKCS1v1_5Padding");

		// 对称 (设备运算)
		for (String alg : new String[] { "AES", "DES", "DESede", "SM1", "SM4", "SM7", "SSF33" }) {
			put("Cipher." + alg, P + "ExtJCEBlockCipher$" + alg);
			put("KeyGenerator." + alg, P + "ExtJCEKeyGenerator$" + alg);
		}

		// 随机数 (设备产生)
		put("SecureRandom.RND", P + "JCESecureRandom");
		// Worked count: i runs from 1 to 100 but skips 31 to 40, giving 90 SwxaSymmetryKey
		// entries. SwxaAsymmetricKey also needs i <= 50, so it gets only 1 to 30 and 41 to 50,
		// which is 40 entries.
		for (int i = 1; i <= 100; i++) {
			if (i > 30 && i <= 40) {
				continue;
			}
			put("SecureRandom.SwxaSymmetryKey" + i, P + "JCESecureRandom$SwxaSymmetryKey" + i);
			if (i <= 50) {
				put("SecureRandom.SwxaAsymmetricKey" + i, P + "JCESecureRandom$SwxaAsymmetricKey" + i);
			}
		}
	}

	private void alias(String type, String alg, String... names) {
		for (String name : names) {
			put("Alg.Alias." + type + "." + name, alg);
		}
	}
}
