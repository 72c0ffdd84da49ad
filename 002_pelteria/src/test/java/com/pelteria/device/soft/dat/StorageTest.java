/*
 * Round-trips keys through Storage. RSA private keys of two sizes and an SM2 pair are saved into
 * numbered slots and read back. The test then compares encodings, key class, bit size and modulus.
 * A second test points Storage.KEY_DATA at a malformed file and requires the save to fail and
 * leave that file untouched. A third stores a key built from signed BigInteger bytes and then uses
 * it.
 */
package com.pelteria.device.soft.dat;

import static org.junit.Assert.*;

import com.pelteria.device.bean.ExRSArefPrivateKey;
import com.pelteria.device.bean.ExRSArefPublicKey;
import com.pelteria.device.bean.RSArefKeyPair;
import com.pelteria.device.bean.SM2refKeyPair;
import com.pelteria.device.bean.inf.IRSArefPrivateKey;
import com.pelteria.device.crypto.CryptoException;
import com.pelteria.device.soft.NotExistException;
import com.pelteria.device.soft.SoftDevice;

import org.junit.Test;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyPairGenerator;
import java.security.Security;
import java.security.interfaces.RSAPrivateCrtKey;

/**
 * Each key layout (RSAref for 1024/2048 bits, ExRSAref for other sizes, SM2) survives a save and load.
 */
public class StorageTest {

	static {
		// Deleting the file before setting the property keeps keys from an earlier run from
		// filling slots such as 8, which must read as empty.
		new File("target/storage-test.dat").delete();
		Security.setProperty("SOFT_HSM_KEY_PATH", "target/storage-test.dat");
	}

	@Test
	public void roundTripOfEachLayout() throws Exception {
		Storage storage = new Storage();
		SoftDevice device = new SoftDevice();
		// Slot i + 1 gets sizes[i]: 1024 bits in slot 1 and 1536 in slot 2, each expected to come
		// back in the same key class.
		int[] sizes = { 1024, 1536 };
		for (int i = 0; i < sizes.length; i++) {
			IRSArefPrivateKey key = device.generateRSAKeyPair(sizes[i]).getPrivateKey();
			// Only the private key is saved, so the public key's bit count and modulus checked
			// below must be rebuilt from it.
			storage.saveRSA(i + 1, new RSArefKeyPair(null, key));
			RSArefKeyPair loaded = storage.loadRSA(i + 1);
			assertEquals(key.getClass(), loaded.getPrivateKey().getClass());
			assertArrayEquals(key.encode(), loaded.getPrivateKey().encode());
			assertEquals(sizes[i], loaded.getPublicKey().getBits());
			assertArrayEquals(key.getN(), loaded.getPublicKey().getN());
		}
		SM2refKeyPair pair = device.generateSM2KeyPair(256);
		storage.saveSM2(7, pair);
		SM2refKeyPair loaded = storage.loadSM2(7);
		assertArrayEquals(pair.getPublicKey().encode(), loaded.getPublicKey().encode());
		assertArrayEquals(pair.getPrivateKey().encode(), loaded.getPrivateKey().encode());
		try {
			storage.loadSM2(8);
			fail();
		} catch (NotExistException e) {
			// an empty slot, told apart from a failed read
		}
	}

	@Test
	public void unreadableKeyFileIsKept() throws Exception {
		File file = new File("target/storage-test-bad.dat");
		// The text holds a backslash-u escape with too few hex digits, so the file cannot be
		// parsed as key data.
		byte[] bad = "01_SM2_KEY=\\u12\n".getBytes();
		Files.write(file.toPath(), bad);
		// KEY_DATA is static and shared, so it is restored in finally or every later Storage in
		// this JVM would use the bad file.
		String path = Storage.KEY_DATA;
		Storage.KEY_DATA = file.getPath();
		try {
			new Storage().saveSM2(2, new SoftDevice().generateSM2KeyPair(256));
			fail("save over an unreadable key file");
		} catch (CryptoException expected) {
			// The failed save must leave the file exactly as it was, byte for byte.
			assertArrayEquals(bad, Files.readAllBytes(file.toPath()));
		} finally {
			Storage.KEY_DATA = path;
		}
	}

	/** A caller's ExRSAref key from BigInteger bytes, sign byte included, keeps 1024 bits and works. */
	@Test
	public void exRSArefKeyFromSignedBytes() throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(1024);
		RSAPrivateCrtKey k = (RSAPrivateCrtKey) g.generateKeyPair().getPrivate();
		// toByteArray is signed: a 1024-bit modulus has its top bit set and gains a leading 0x00,
		// 129 bytes, yet the load must still report 1024 bits.
		byte[] n = k.getModulus().toByteArray(), e = k.getPublicExponent().toByteArray();
		Storage storage = new Storage();
		storage.saveRSA(3, new RSArefKeyPair(null, new ExRSArefPrivateKey(n, e, k.getPrivateExponent().toByteArray(),
				k.getPrimeP().toByteArray(), k.getPrimeQ().toByteArray(), k.getPrimeExponentP().toByteArray(),
				k.getPrimeExponentQ().toByteArray(), k.getCrtCoefficient().toByteArray())));
		RSArefKeyPair loaded = storage.loadRSA(3);
		assertEquals(1024, loaded.getPublicKey().getBits());
		// in starts with a zero byte, so it is below the modulus; the private and then public
		// operation must return it, compared as numbers so output width does not matter.
		byte[] in = new byte[128];
		in[1] = 42;
		SoftDevice device = new SoftDevice();
		byte[] s = device.rsaPrivateKeyOperation(loaded.getPrivateKey(), in);
		assertEquals(new BigInteger(1, in), new BigInteger(1, device.rsaPublicKeyOperation(new ExRSArefPublicKey(n, e), s)));
	}
}
