/*
 * Shows that SDSFactory keeps the adapter last passed to getInstance(Object) as process-wide state
 * and returns it from getInstance(). The provider's RND SecureRandom then draws from that adapter.
 * An object of any other type is refused with a CryptoException that names its class.
 */
package com.pelteria.device.adpater;

import static org.junit.Assert.*;

import com.pelteria.device.SDSFactory;
import com.pelteria.device.bean.SM2refSignature;
import com.pelteria.device.crypto.CryptoException;
import com.pelteria.device.crypto.ISDSCrypto;
import com.pelteria.device.soft.crypto.SM2Crypto;
import com.pelteria.jce.provider.JKunitrustProvider;

import org.junit.Test;

import java.security.SecureRandom;
import java.security.Security;
import java.util.Arrays;

/**
 * A caller's own device: an SDSCryptoAdpater subclass given to SDSFactory.getInstance(Object), then
 * reached by everything that asks SDSFactory for the device (here the provider's SecureRandom "RND").
 */
public class SDSCryptoAdpaterTest {

	/** The caller's device: counting random bytes, SM2 signing with key 1 held in memory. */
	static class CallerDevice extends SDSCryptoAdpater {
		/**
		 * The test treats the first 32 bytes as the private key and bytes 32 to 96 as the 64-byte
		 * public key.
		 */
		final byte[] pair = new SM2Crypto().generateKeyPair();
		int randomCalls;

		@Override
		public byte[] generateRandom(int length) {
			// The fixed 0x5A fill and the call counter let the test see that SecureRandom reached
			// this device, and how many times.
			randomCalls++;
			byte[] b = new byte[length];
			Arrays.fill(b, (byte) 0x5A);
			return b;
		}

		@Override
		public SM2refSignature sm2Sign(int keyIndex, byte[] input) throws CryptoException {
			if (keyIndex != 1) {
				throw new CryptoException("no key " + keyIndex);
			}
			try {
				byte[] rs = new SM2Crypto().sign(Arrays.copyOf(pair, 32), input);
				// The 64-byte signature is split into a 32-byte r and a 32-byte s.
				return new SM2refSignature(Arrays.copyOf(rs, 32), Arrays.copyOfRange(rs, 32, 64));
			} catch (Exception e) {
				throw new CryptoException(e);
			}
		}
	}

	@Test
	public void callerAdapterBecomesTheDevice() throws Exception {
		try {
			SDSFactory.getInstance(Integer.valueOf(1));
			fail();
		} catch (CryptoException expected) {
			assertTrue(expected.getMessage().contains("java.lang.Integer"));
		}

		CallerDevice device = new CallerDevice();
		assertSame(device, SDSFactory.getInstance(device));
		assertSame(device, SDSFactory.getInstance());

		byte[] digest = new byte[32];
		digest[0] = 1;
		SM2refSignature sig = SDSFactory.getInstance().sm2Sign(1, digest);
		byte[] pub = Arrays.copyOfRange(device.pair, 32, 96);
		assertTrue(new SM2Crypto().verify(pub, digest, sig.encode()));
		try {
			device.sm2Sign(2, digest);
			fail();
		} catch (CryptoException expected) {
		}
		try {
			// Methods not overridden fall back to the base adapter, which throws CryptoException
			// with the message checked below.
			device.getSM2PublicKey(1);
			fail();
		} catch (CryptoException expected) {
			assertEquals("not implement", expected.getMessage());
		}

		Security.addProvider(new JKunitrustProvider());
		byte[] r = new byte[20];
		SecureRandom.getInstance("RND", JKunitrustProvider.PROVIDER_NAME).nextBytes(r);
		// The first and last of the 20 bytes combine to 0x5A5A, and a single generateRandom call
		// supplied all 20.
		assertEquals(0x5A5A, ((r[0] & 0xFF) << 8) | (r[19] & 0xFF));
		assertEquals(1, device.randomCalls);

		// a later adapter replaces the first one
		ISDSCrypto other = new SDSCryptoAdpater();
		// The factory stays set to the plain adapter after this test, so later code in the same
		// JVM gets that adapter.
		assertSame(other, SDSFactory.getInstance(other));
		assertSame(other, SDSFactory.getInstance());
	}
}
