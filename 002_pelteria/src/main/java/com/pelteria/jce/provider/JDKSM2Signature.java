/*
 * Implements SM2 signing and verification for the JCA Signature API. An init call stores one key,
 * clears the other, computes Z from the public point and feeds Z into the running SM3 digest.
 * Update calls then append message bytes. Sign or verify finishes the digest into a 32-byte e and
 * sends e to the device. Z is then fed in again, so later messages under the same key are again
 * hashed behind Z.
 */
package com.pelteria.jce.provider;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.util.BigIntegers;
import com.pelteria.crypto.digests.SM3Digest;
import com.pelteria.crypto.params.SM2PrivateKeyParameters;
import com.pelteria.crypto.params.SM2PublicKeyParameters;
import com.pelteria.device.SDSFactory;
import com.pelteria.device.bean.SM2refPrivateKey;
import com.pelteria.device.bean.SM2refPublicKey;
import com.pelteria.device.bean.SM2refSignature;
import com.pelteria.device.crypto.ISDSCrypto;
import com.pelteria.device.soft.sm3.SM3;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.SignatureSpi;

/**
 * SM3WithSM2 签名: e = SM3(Z || M), Z 以用户 ID "1234567812345678" 计算; 签名值为 DER SEQUENCE {r, s}.
 * 签名与验证由 SDSFactory.getInstance() 的设备完成, 非 0 的密钥索引使用设备内部密钥.
 */
public class JDKSM2Signature extends SignatureSpi {

	/**
	 * Signer and verifier must hash the same ID into Z, or their e values differ and verification
	 * fails.
	 */
	private static final byte[] USER_ID = "1234567812345678".getBytes();

	private SM3Digest digest = new SM3Digest();
	/**
	 * Z for the current key, kept so hash() can start the digest over with it after each
	 * signature.
	 */
	private byte[] z;
	private SM2PublicKeyParameters publicKey;
	private SM2PrivateKeyParameters privateKey;

	protected void engineInitVerify(PublicKey key) throws InvalidKeyException {
		if (!(key instanceof JCESM2PublicKey)) {
			throw new InvalidKeyException("unknown key type passed to SM2: " + key);
		}
		publicKey = SM2Util.generatePublicKeyParameter((JCESM2PublicKey) key);
		// Clearing the private key makes engineSign throw SignatureException after a verify init;
		// engineInitSign does the reverse for engineVerify.
		privateKey = null;
		init(publicKey.getX(), publicKey.getY());
	}

	protected void engineInitSign(PrivateKey key) throws InvalidKeyException {
		if (!(key instanceof JCESM2PrivateKey)) {
			throw new InvalidKeyException("unknown key type passed to SM2: " + key);
		}
		JCESM2PrivateKey k = (JCESM2PrivateKey) key;
		// Z needs the public point, so a private key without X is refused even though engineSign
		// itself uses only d or the key index.
		if (k.getX() == null) {
			throw new InvalidKeyException("SM2私钥缺少公钥, 无法计算Z值");
		}
		privateKey = SM2Util.generatePrivateKeyParameter(k);
		publicKey = null;
		init(k.getX(), k.getY());
	}

	/**
	 * The reset drops any bytes fed under an earlier key, so calling init again starts a clean
	 * Z-prefixed hash.
	 */
	private void init(BigInteger x, BigInteger y) {
		z = new SM3().getza(BigIntegers.asUnsignedByteArray(x), BigIntegers.asUnsignedByteArray(y), USER_ID);
		digest.reset();
		digest.update(z, 0, z.length);
	}

	protected void engineUpdate(byte b) throws SignatureException {
		digest.update(b);
	}

	protected void engineUpdate(byte[] b, int off, int len) throws SignatureException {
		digest.update(b, off, len);
	}

	/**
	 * Finishes e and at once starts the digest again from Z, so a second sign or verify after the
	 * same init covers only the bytes updated since the first.
	 */
	private byte[] hash() {
		byte[] e = new byte[32];
		digest.doFinal(e, 0);
		digest.update(z, 0, z.length);
		return e;
	}

	protected byte[] engineSign() throws SignatureException {
		if (privateKey == null) {
			throw new SignatureException("SM2 Signature not initialised for signing");
		}
		try {
			byte[] e = hash();
			ISDSCrypto crypto = SDSFactory.getInstance();
			// A nonzero key index selects a key held inside the device; index 0 sends d itself as
			// unsigned bytes.
			SM2refSignature sig = privateKey.getKeyIndex() != 0 ? crypto.sm2Sign(privateKey.getKeyIndex(), e)
					: crypto.sm2Sign(new SM2refPrivateKey(BigIntegers.asUnsignedByteArray(privateKey.getD())), e);
			ASN1EncodableVector v = new ASN1EncodableVector();
			// BigInteger(1, ...) reads r and s as unsigned, so a leading byte of 0x80 or more does
			// not make the INTEGER negative.
			v.add(new DERInteger(new BigInteger(1, sig.getR())));
			v.add(new DERInteger(new BigInteger(1, sig.getS())));
			return new DERSequence(v).getEncoded();
		} catch (Exception ex) {
			throw new SignatureException("SM2签名失败: " + ex.getMessage());
		}
	}

	protected boolean engineVerify(byte[] sigBytes) throws SignatureException {
		if (publicKey == null) {
			throw new SignatureException("SM2 Signature not initialised for verification");
		}
		// e is taken before the signature is parsed, so the digest restarts from Z even when the
		// signature turns out malformed.
		byte[] e = hash();
		SM2refSignature sig;
		try {
			ASN1Sequence seq = (ASN1Sequence) ASN1Object.fromByteArray(sigBytes);
			sig = new SM2refSignature(BigIntegers.asUnsignedByteArray(((DERInteger) seq.getObjectAt(0)).getPositiveValue()),
					BigIntegers.asUnsignedByteArray(((DERInteger) seq.getObjectAt(1)).getPositiveValue()));
		} catch (Exception ex) {
			// Input that is not a sequence of at least two INTEGERs, or is not valid DER, makes
			// verify return false instead of throwing.
			return false;
		}
		try {
			ISDSCrypto crypto = SDSFactory.getInstance();
			// Only device errors become exceptions here; a signature that does not match comes
			// back as false from the device call.
			return publicKey.getKeyIndex() != 0 ? crypto.sm2Verify(publicKey.getKeyIndex(), e, sig)
					: crypto.sm2Verify(new SM2refPublicKey(BigIntegers.asUnsignedByteArray(publicKey.getX()),
							BigIntegers.asUnsignedByteArray(publicKey.getY())), e, sig);
		} catch (Exception ex) {
			throw new SignatureException("SM2验证签名失败: " + ex.getMessage());
		}
	}

	protected void engineSetParameter(String param, Object value) {
		throw new UnsupportedOperationException("engineSetParameter unsupported");
	}

	protected Object engineGetParameter(String param) {
		throw new UnsupportedOperationException("engineGetParameter unsupported");
	}
}
