/*
 * Implements SecureRandomSpi by taking every random byte from the device crypto interface returned
 * by SDSFactory.getInstance, which is fetched again on each call. engineGenerateSeed returns the
 * device's array directly, and engineNextBytes copies the device output into the caller's array.
 * Any factory or device failure becomes a RuntimeCryptoException that carries only the original
 * message. Seeding is ignored. The numbered nested classes are empty subclasses that inherit this
 * behaviour unchanged, so each gives a distinct class name for the same generator.
 */
package com.pelteria.jce.provider;

import org.bouncycastle.crypto.RuntimeCryptoException;
import com.pelteria.device.SDSFactory;
import com.pelteria.device.crypto.ISDSCrypto;

import java.security.SecureRandomSpi;

public class JCESecureRandom extends SecureRandomSpi {

	@Override
	protected byte[] engineGenerateSeed(int numBytes) {
		ISDSCrypto sdsCrypto = null;
		byte[] bts = null;
		// A factory failure is wrapped keeping only the message; the cause and its stack trace are
		// dropped.
		try{
			sdsCrypto = SDSFactory.getInstance();
		}catch(Exception e){
			throw new RuntimeCryptoException(e.getMessage());
		}

		try {
			// A generation failure is wrapped the same way, so callers see one exception type for
			// both steps.
			bts = sdsCrypto.generateRandom(numBytes);
		} catch (Exception e) {
			throw new RuntimeCryptoException(e.getMessage());
		}
		
		
		return bts;
	}

	@Override
	protected void engineNextBytes(byte[] bytes) {
		ISDSCrypto sdsCrypto = null;
		byte[] buff = null;
		try{
			sdsCrypto = SDSFactory.getInstance();
		}catch(Exception e){
			throw new RuntimeCryptoException(e.getMessage());
		}

		try {
			buff = sdsCrypto.generateRandom(bytes.length);
		} catch (Exception e) {
			throw new RuntimeCryptoException(e.getMessage());
		}
		
		// Copies as many bytes as the device returned. If that is fewer than bytes.length, the
		// rest of the array keeps its old contents; if it is more, arraycopy throws
		// IndexOutOfBoundsException.
		System.arraycopy(buff, 0, bytes, 0, buff.length);

	}

	/**
	 * Because no seed is stored, calling setSeed with the same value never makes the output
	 * reproducible.
	 */
	@Override
	protected void engineSetSeed(byte[] seed) {
		// seeding is ignored; random bytes come from the device

	}

/**
 * Numbered asymmetric-key group, starting at 1. Each class body is empty, so all three engine
 * methods come from JCESecureRandom.
 */
public static class SwxaAsymmetricKey1 extends JCESecureRandom{}
public static class SwxaAsymmetricKey2 extends JCESecureRandom{}
public static class SwxaAsymmetricKey3 extends JCESecureRandom{}
public static class SwxaAsymmetricKey4 extends JCESecureRandom{}
public static class SwxaAsymmetricKey5 extends JCESecureRandom{}
public static class SwxaAsymmetricKey6 extends JCESecureRandom{}
public static class SwxaAsymmetricKey7 extends JCESecureRandom{}
public static class SwxaAsymmetricKey8 extends JCESecureRandom{}
public static class SwxaAsymmetricKey9 extends JCESecureRandom{}
/**
 * Every class in this run through 30 behaves identically; only its name differs.
 */
public static class SwxaAsymmetricKey10 extends JCESecureRandom{}
public static class SwxaAsymmetricKey11 extends JCESecureRandom{}
public static class SwxaAsymmetricKey12 extends JCESecureRandom{}
public static class SwxaAsymmetricKey13 extends JCESecureRandom{}
public static class SwxaAsymmetricKey14 extends JCESecureRandom{}
public static class SwxaAsymmetricKey15 extends JCESecureRandom{}
public static class SwxaAsymmetricKey16 extends JCESecureRandom{}
public static class SwxaAsymmetricKey17 extends JCESecureRandom{}
public static class SwxaAsymmetricKey18 extends JCESecureRandom{}
public static class SwxaAsymmetricKey19 extends JCESecureRandom{}
public static class SwxaAsymmetricKey20 extends JCESecureRandom{}
public static class SwxaAsymmetricKey21 extends JCESecureRandom{}
public static class SwxaAsymmetricKey22 extends JCESecureRandom{}
public static class SwxaAsymmetricKey23 extends JCESecureRandom{}
public static class SwxaAsymmetricKey24 extends JCESecureRandom{}
public static class SwxaAsymmetricKey25 extends JCESecureRandom{}
public static class SwxaAsymmetricKey26 extends JCESecureRandom{}
public static class SwxaAsymmetricKey27 extends JCESecureRandom{}
public static class SwxaAsymmetricKey28 extends JCESecureRandom{}
public static class SwxaAsymmetricKey29 extends JCESecureRandom{}
public static class SwxaAsymmetricKey30 extends JCESecureRandom{}
/**
 * After 30 the asymmetric numbering resumes at 41, so no classes here carry the numbers 31 to 40.
 */
public static class SwxaAsymmetricKey41 extends JCESecureRandom{}
public static class SwxaAsymmetricKey42 extends JCESecureRandom{}
public static class SwxaAsymmetricKey43 extends JCESecureRandom{}
public static class SwxaAsymmetricKey44 extends JCESecureRandom{}
public static class SwxaAsymmetricKey45 extends JCESecureRandom{}
public static class SwxaAsymmetricKey46 extends JCESecureRandom{}
public static class SwxaAsymmetricKey47 extends JCESecureRandom{}
public static class SwxaAsymmetricKey48 extends JCESecureRandom{}
public static class SwxaAsymmetricKey49 extends JCESecureRandom{}
/**
 * 50 is the highest number in the asymmetric group.
 */
public static class SwxaAsymmetricKey50 extends JCESecureRandom{}

/**
 * Numbered symmetric-key group, again starting at 1, with every body empty like the asymmetric
 * one.
 */
public static class SwxaSymmetryKey1 extends JCESecureRandom{}
public static class SwxaSymmetryKey2 extends JCESecureRandom{}
public static class SwxaSymmetryKey3 extends JCESecureRandom{}
public static class SwxaSymmetryKey4 extends JCESecureRandom{}
public static class SwxaSymmetryKey5 extends JCESecureRandom{}
public static class SwxaSymmetryKey6 extends JCESecureRandom{}
public static class SwxaSymmetryKey7 extends JCESecureRandom{}
public static class SwxaSymmetryKey8 extends JCESecureRandom{}
public static class SwxaSymmetryKey9 extends JCESecureRandom{}
public static class SwxaSymmetryKey10 extends JCESecureRandom{}
public static class SwxaSymmetryKey11 extends JCESecureRandom{}
public static class SwxaSymmetryKey12 extends JCESecureRandom{}
public static class SwxaSymmetryKey13 extends JCESecureRandom{}
public static class SwxaSymmetryKey14 extends JCESecureRandom{}
public static class SwxaSymmetryKey15 extends JCESecureRandom{}
public static class SwxaSymmetryKey16 extends JCESecureRandom{}
public static class SwxaSymmetryKey17 extends JCESecureRandom{}
public static class SwxaSymmetryKey18 extends JCESecureRandom{}
public static class SwxaSymmetryKey19 extends JCESecureRandom{}
/**
 * Identical subclasses continue through 30 before a gap in the numbering.
 */
public static class SwxaSymmetryKey20 extends JCESecureRandom{}
public static class SwxaSymmetryKey21 extends JCESecureRandom{}
public static class SwxaSymmetryKey22 extends JCESecureRandom{}
public static class SwxaSymmetryKey23 extends JCESecureRandom{}
public static class SwxaSymmetryKey24 extends JCESecureRandom{}
public static class SwxaSymmetryKey25 extends JCESecureRandom{}
public static class SwxaSymmetryKey26 extends JCESecureRandom{}
public static class SwxaSymmetryKey27 extends JCESecureRandom{}
public static class SwxaSymmetryKey28 extends JCESecureRandom{}
public static class SwxaSymmetryKey29 extends JCESecureRandom{}
public static class SwxaSymmetryKey30 extends JCESecureRandom{}
/**
 * As in the asymmetric group, the numbering jumps from 30 to 41.
 */
public static class SwxaSymmetryKey41 extends JCESecureRandom{}
public static class SwxaSymmetryKey42 extends JCESecureRandom{}
public static class SwxaSymmetryKey43 extends JCESecureRandom{}
public static class SwxaSymmetryKey44 extends JCESecureRandom{}
public static class SwxaSymmetryKey45 extends JCESecureRandom{}
public static class SwxaSymmetryKey46 extends JCESecureRandom{}
public static class SwxaSymmetryKey47 extends JCESecureRandom{}
public static class SwxaSymmetryKey48 extends JCESecureRandom{}
public static class SwxaSymmetryKey49 extends JCESecureRandom{}
public static class SwxaSymmetryKey50 extends JCESecureRandom{}
/**
 * From 51 the symmetric group runs on without gaps, past the asymmetric group's highest number,
 * 50.
 */
public static class SwxaSymmetryKey51 extends JCESecureRandom{}
public static class SwxaSymmetryKey52 extends JCESecureRandom{}
public static class SwxaSymmetryKey53 extends JCESecureRandom{}
public static class SwxaSymmetryKey54 extends JCESecureRandom{}
public static class SwxaSymmetryKey55 extends JCESecureRandom{}
public static class SwxaSymmetryKey56 extends JCESecureRandom{}
public static class SwxaSymmetryKey57 extends JCESecureRandom{}
public static class SwxaSymmetryKey58 extends JCESecureRandom{}
public static class SwxaSymmetryKey59 extends JCESecureRandom{}
public static class SwxaSymmetryKey60 extends JCESecureRandom{}
public static class SwxaSymmetryKey61 extends JCESecureRandom{}
public static class SwxaSymmetryKey62 extends JCESecureRandom{}
public static class SwxaSymmetryKey63 extends JCESecureRandom{}
public static class SwxaSymmetryKey64 extends JCESecureRandom{}
public static class SwxaSymmetryKey65 extends JCESecureRandom{}
public static class SwxaSymmetryKey66 extends JCESecureRandom{}
public static class SwxaSymmetryKey67 extends JCESecureRandom{}
public static class SwxaSymmetryKey68 extends JCESecureRandom{}
public static class SwxaSymmetryKey69 extends JCESecureRandom{}
public static class SwxaSymmetryKey70 extends JCESecureRandom{}
public static class SwxaSymmetryKey71 extends JCESecureRandom{}
public static class SwxaSymmetryKey72 extends JCESecureRandom{}
public static class SwxaSymmetryKey73 extends JCESecureRandom{}
public static class SwxaSymmetryKey74 extends JCESecureRandom{}
/**
 * These classes add no state or override, so adding another number needs only one more line of
 * this form.
 */
public static class SwxaSymmetryKey75 extends JCESecureRandom{}
public static class SwxaSymmetryKey76 extends JCESecureRandom{}
public static class SwxaSymmetryKey77 extends JCESecureRandom{}
public static class SwxaSymmetryKey78 extends JCESecureRandom{}
public static class SwxaSymmetryKey79 extends JCESecureRandom{}
public static class SwxaSymmetryKey80 extends JCESecureRandom{}
public static class SwxaSymmetryKey81 extends JCESecureRandom{}
public static class SwxaSymmetryKey82 extends JCESecureRandom{}
public static class SwxaSymmetryKey83 extends JCESecureRandom{}
public static class SwxaSymmetryKey84 extends JCESecureRandom{}
public static class SwxaSymmetryKey85 extends JCESecureRandom{}
public static class SwxaSymmetryKey86 extends JCESecureRandom{}
public static class SwxaSymmetryKey87 extends JCESecureRandom{}
public static class SwxaSymmetryKey88 extends JCESecureRandom{}
public static class SwxaSymmetryKey89 extends JCESecureRandom{}
public static class SwxaSymmetryKey90 extends JCESecureRandom{}
public static class SwxaSymmetryKey91 extends JCESecureRandom{}
public static class SwxaSymmetryKey92 extends JCESecureRandom{}
public static class SwxaSymmetryKey93 extends JCESecureRandom{}
public static class SwxaSymmetryKey94 extends JCESecureRandom{}
public static class SwxaSymmetryKey95 extends JCESecureRandom{}
public static class SwxaSymmetryKey96 extends JCESecureRandom{}
public static class SwxaSymmetryKey97 extends JCESecureRandom{}
public static class SwxaSymmetryKey98 extends JCESecureRandom{}
public static class SwxaSymmetryKey99 extends JCESecureRandom{}
/**
 * 100 is the highest number; a call through this class still reaches the same device-backed
 * methods as every other subclass.
 */
public static class SwxaSymmetryKey100 extends JCESecureRandom{}

}
