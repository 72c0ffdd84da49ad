/*
 * Builds RSA key pairs through the device crypto interface returned by SDSFactory and returns them
 * as Bouncy Castle parameter objects that carry a key index. init must run first, because it
 * stores the RSAKeyGenerationParameters whose strength generateKeyPair reads. A strength of 65536
 * or more selects a key already held on the device: its index sits in the upper 16 bits, and only
 * the public values are fetched. A smaller strength asks the device for a fresh pair, copies all
 * eight CRT values out, and tags both halves with index 0.
 */
package com.pelteria.crypto.generators;

import org.bouncycastle.crypto.generators.RSAKeyPairGenerator;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.KeyGenerationParameters;
import org.bouncycastle.crypto.RuntimeCryptoException;
import com.pelteria.crypto.params.ExtRSAKeyParameters;
import com.pelteria.crypto.params.ExtRSAPrivateCrtKeyParameters;
import org.bouncycastle.crypto.params.RSAKeyGenerationParameters;
import com.pelteria.device.SDSFactory;
import com.pelteria.device.bean.RSArefKeyPair;
import com.pelteria.device.bean.inf.IRSArefPrivateKey;
import com.pelteria.device.bean.inf.IRSArefPublicKey;
import com.pelteria.device.crypto.ISDSCrypto;

import java.math.BigInteger;

public class ExtRSAKeyPairGenerator
    extends RSAKeyPairGenerator
{
	/**
	 * Null until init runs, so calling generateKeyPair before init fails with a
	 * NullPointerException on its first line.
	 */
	private RSAKeyGenerationParameters param;

	@Override
	public AsymmetricCipherKeyPair generateKeyPair() {
		int strength = this.param.getStrength();

		ISDSCrypto crypto = null;
		try {
			// Any failure getting the device handle is rethrown as a RuntimeCryptoException that
			// carries only the original message.
			crypto = SDSFactory.getInstance();
		} catch (Exception e) {
			throw new RuntimeCryptoException(e.getMessage());
		}

		int keyIndex;
		BigInteger n = null;
		BigInteger e = null;
		BigInteger d = null;
        BigInteger p = null;
        BigInteger q = null;
        BigInteger dP = null;
        BigInteger dQ = null;
        BigInteger qInv = null;

        if (strength >= 65536) {
			// internal device key: only the public part is read, private values are fixed fillers
			keyIndex = strength >> 16;

			try {
				IRSArefPublicKey publicKey = crypto.getRSAPublicKey(keyIndex);
				e = new BigInteger(1, publicKey.getE());
				n = new BigInteger(1, publicKey.getN());
			} catch (Exception ex) {
				throw new RuntimeCryptoException(ex.getMessage());
			}

			// The private exponent slot holds the key index, so the private parameters name the
			// device key rather than holding its secret exponent.
			d = BigInteger.valueOf(keyIndex);
			p = new BigInteger("233563654cf386303bf992e36d247c426a49582bce1176ef0141e07ca5cebe36f1bfd17168d93bebe4f793f138426f25271111bbbde41b26ae5b0e08ad34e29d".getBytes());
			q = new BigInteger("2efc3edef58e42763465786a4249c9ed74edf7121cb76198c840f5c47f60ce5e420ef1a99e6ca5eaa643059dec32db231225e58aafeaaf00972ddbbee0799ed9".getBytes());
			dP = new BigInteger("567770b31f3ca54498ce0e4f150a97b2f51ec65e2c9140fb9032dfa0f14223965d34993dfcccdee4eb2eaa46647e1a0dd769d6282d46dff04ca4cac482effe71".getBytes());
			dQ = new BigInteger("2a56191b994dacb8a275c2e594d14f1cda5e3955324f2d8fcdca7ab5d093108961e7fbe304e44eb8f838b247f37aaf6f343169974e6a8b1277b6b3867f2744d9".getBytes());
			qInv = new BigInteger("750602341519eb77e4311c9e91a31c5677d3b6e88d8be594436b110573afc8a5e4e4957495ad88624958ff732f97f0d71a37cd64abbf260ff9907a0c68c027f4".getBytes());
			return new AsymmetricCipherKeyPair(new ExtRSAKeyParameters(keyIndex, false, n, e), new ExtRSAPrivateCrtKeyParameters(keyIndex, n, e, d, p, q, dP, dQ, qInv));
		} else{
	        boolean isFilter = true;
			boolean isOk = false;
			IRSArefPrivateKey refPrivateKey = null;
	        int i = 0;
			// regenerate while the modulus has a leading zero byte
			while (!isOk) {
				RSArefKeyPair keyPair = null;
				try {
					keyPair = crypto.generateRSAKeyPair(strength);
				} catch (Exception ex) {
					throw new RuntimeCryptoException(ex.getMessage());
				}

				refPrivateKey = keyPair.getPrivateKey();

				// header is the offset of the modulus's first byte in the array. The code assumes
				// the array is sized for 2048 bits (256 bytes) when bits is from 1024 to 2048, and
				// for 4096 bits otherwise. So 1024 bits gives 128, 2048 gives 0, and 3072 gives
				// 128.
				int bits = refPrivateKey.getBits();
				int header = 0;
				if (bits >= 1024 && bits <= 2048)
					header = (2048 - bits) / 8;
				else
					header = (4096 - bits) / 8;

				byte[] nb = refPrivateKey.getN();
				// A pair is rejected when the first modulus byte is zero and the next byte has its
				// top bit clear. Java bytes are signed, so >= 0 covers 0x00 to 0x7F.
				if (isFilter && (nb[(header + 0)] == 0) && (nb[(header + 1)] >= 0))
					isOk = false;
				else
					isOk = true;

				i++;
			}

			// Each device array is read as an unsigned big-endian magnitude (signum 1), so a set
			// top bit never produces a negative value.
			n = new BigInteger(1, refPrivateKey.getN());
			e = new BigInteger(1, refPrivateKey.getE());
			d = new BigInteger(1, refPrivateKey.getD());
			p = new BigInteger(1, refPrivateKey.getPrime1());
			q = new BigInteger(1, refPrivateKey.getPrime2());
			dP = new BigInteger(1, refPrivateKey.getDPrime1());
			dQ = new BigInteger(1, refPrivateKey.getDPrime2());
			qInv = new BigInteger(1, refPrivateKey.getCoef());

			return new AsymmetricCipherKeyPair(new ExtRSAKeyParameters(0, false, n, e), new ExtRSAPrivateCrtKeyParameters(0, n, e, d, p, q, dP, dQ, qInv));
		}
	}

    @Override
    public void init(
    	KeyGenerationParameters    param)
    {
    	// The cast throws ClassCastException if param is not an RSAKeyGenerationParameters.
    	super.init(param);
    	this.param = (RSAKeyGenerationParameters)param;
    }

}
