/*
 * Performs SM2 encryption and decryption on a crypto device obtained from SDSFactory for each
 * block. init records either a public or a private key. processBlock then encrypts when the public
 * key is set and decrypts otherwise, and the forEncryption flag is ignored. A non-zero key index
 * sends the device its internal key, while index 0 passes the key's coordinates or scalar as raw
 * structures.
 */
package com.pelteria.crypto.engines;

import org.bouncycastle.crypto.AsymmetricBlockCipher;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.util.BigIntegers;
import com.pelteria.crypto.params.SM2PrivateKeyParameters;
import com.pelteria.crypto.params.SM2PublicKeyParameters;
import com.pelteria.device.SDSFactory;
import com.pelteria.device.bean.SM2refCipher;
import com.pelteria.device.bean.SM2refPrivateKey;
import com.pelteria.device.bean.SM2refPublicKey;
import com.pelteria.device.crypto.ISDSCrypto;

/**
 * SM2 加解密, 运算由 SDSFactory.getInstance() 的设备完成. 公钥参数加密, 私钥参数解密
 * (方向由密钥类型决定); 非 0 的密钥索引使用设备内部密钥. 密文为 SM2refCipher 编码.
 */
public class SM2EncryptEngine implements AsymmetricBlockCipher {

	private SM2PublicKeyParameters publicKey;
	private SM2PrivateKeyParameters privateKey;

	/**
	 * Clears both keys first, so a re-init with a different key type cannot leave the old one in
	 * effect. Any random source is unwrapped and discarded.
	 */
	public void init(boolean forEncryption, CipherParameters param) {
		if (param instanceof ParametersWithRandom) {
			param = ((ParametersWithRandom) param).getParameters();
		}
		this.publicKey = null;
		this.privateKey = null;
		if (param instanceof SM2PublicKeyParameters) {
			this.publicKey = (SM2PublicKeyParameters) param;
		} else if (param instanceof SM2PrivateKeyParameters) {
			this.privateKey = (SM2PrivateKeyParameters) param;
		} else {
			throw new IllegalArgumentException("unknown key type passed to SM2");
		}
	}

	/**
	 * The sizes swap with the key type: a public key reports 136 in and 236 out, a private key the
	 * reverse.
	 */
	public int getInputBlockSize() {
		return publicKey != null ? 136 : 236;
	}

	public int getOutputBlockSize() {
		return publicKey != null ? 236 : 136;
	}

	/**
	 * Works on a copy of the slice. Every failure, including a malformed ciphertext in decode,
	 * surfaces as InvalidCipherTextException carrying only the message text.
	 */
	public byte[] processBlock(byte[] in, int inOff, int inLen) throws InvalidCipherTextException {
		byte[] data = new byte[inLen];
		System.arraycopy(in, inOff, data, 0, inLen);
		try {
			ISDSCrypto crypto = SDSFactory.getInstance();
			if (publicKey != null) {
				SM2refCipher cipher;
				if (publicKey.getKeyIndex() != 0) {
					cipher = crypto.sm2Encrypt(publicKey.getKeyIndex(), data);
				} else {
					// asUnsignedByteArray drops any sign byte, and SM2refPublicKey then left-pads
					// each coordinate with zeros to its fixed width.
					cipher = crypto.sm2Encrypt(new SM2refPublicKey(BigIntegers.asUnsignedByteArray(publicKey.getX()),
							BigIntegers.asUnsignedByteArray(publicKey.getY())), data);
				}
				return cipher.encode();
			}
			// Decryption expects the input in the layout produced by SM2refCipher.encode on the
			// encrypt path.
			SM2refCipher cipher = new SM2refCipher();
			cipher.decode(data);
			if (privateKey.getKeyIndex() != 0) {
				return crypto.sm2Decrypt(privateKey.getKeyIndex(), cipher);
			}
			return crypto.sm2Decrypt(new SM2refPrivateKey(BigIntegers.asUnsignedByteArray(privateKey.getD())), cipher);
		} catch (Exception e) {
			throw new InvalidCipherTextException(e.getMessage());
		}
	}
}
