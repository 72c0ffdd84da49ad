/*
 * Gives a base ISDSCrypto in which every operation throws CryptoException("not implement"). A
 * subclass therefore overrides only the operations it supports, and any other call fails instead
 * of returning a default. Passing such an object to SDSFactory.getInstance(Object) makes it the
 * shared instance directly, even replacing one already built.
 */
package com.pelteria.device.adpater;

import com.pelteria.device.bean.DeviceInfo;
import com.pelteria.device.bean.RSArefKeyPair;
import com.pelteria.device.bean.SM2refCipher;
import com.pelteria.device.bean.SM2refKeyPair;
import com.pelteria.device.bean.SM2refPrivateKey;
import com.pelteria.device.bean.SM2refPublicKey;
import com.pelteria.device.bean.SM2refSignature;
import com.pelteria.device.bean.inf.IRSArefPrivateKey;
import com.pelteria.device.bean.inf.IRSArefPublicKey;
import com.pelteria.device.crypto.CryptoException;
import com.pelteria.device.crypto.ISDSCrypto;

public class SDSCryptoAdpater implements ISDSCrypto {

	@Override
	public byte[] generateRandom(int length) throws CryptoException {
		throw new CryptoException("not implement");
	}

	@Override
	public DeviceInfo getDeviceInfo() throws CryptoException {
		throw new CryptoException("not implement");
	}

	@Override
	public IRSArefPublicKey getRSAPublicKey(int keyIndex) throws CryptoException {
		throw new CryptoException("not implement");
	}

	@Override
	public RSArefKeyPair generateRSAKeyPair(int keysize) throws CryptoException {
		throw new CryptoException("not implement");
	}

	/**
	 * Overloads taking an int keyIndex name a key held by the device, and those taking key objects
	 * use keys the caller supplies. Both kinds throw here, so a subclass must override each
	 * overload it needs.
	 */
	@Override
	public byte[] rsaPrivateKeyOperation(int keyIndex, byte[] input) throws CryptoException {
		throw new CryptoException("not implement");
	}

	@Override
	public byte[] rsaPublicKeyOperation(int keyIndex, byte[] input) throws CryptoException {
		throw new CryptoException("not implement");
	}

	@Override
	public byte[] rsaPublicKeyOperation(IRSArefPublicKey refPublicKey, byte[] input) throws CryptoException {
		throw new CryptoException("not implement");
	}

	@Override
	public byte[] rsaPrivateKeyOperation(IRSArefPrivateKey refPrivateKey, byte[] input) throws CryptoException {
		throw new CryptoException("not implement");
	}

	@Override
	public SM2refPublicKey getSM2PublicKey(int keyIndex) throws CryptoException {
		throw new CryptoException("not implement");
	}

	@Override
	public SM2refKeyPair generateSM2KeyPair(int keysize) throws CryptoException {
		throw new CryptoException("not implement");
	}

	@Override
	public SM2refCipher sm2Encrypt(int keyIndex, byte[] input) throws CryptoException {
		throw new CryptoException("not implement");
	}

	@Override
	public byte[] sm2Decrypt(int keyIndex, SM2refCipher refCipher) throws CryptoException {
		throw new CryptoException("not implement");
	}

	@Override
	public SM2refCipher sm2Encrypt(SM2refPublicKey refPublicKey, byte[] dataInput) throws CryptoException {
		throw new CryptoException("not implement");
	}

	@Override
	public byte[] sm2Decrypt(SM2refPrivateKey refPrivateKey, SM2refCipher dataInput) throws CryptoException {
		throw new CryptoException("not implement");
	}

	@Override
	public SM2refSignature sm2Sign(int keyIndex, byte[] input) throws CryptoException {
		throw new CryptoException("not implement");
	}

	@Override
	public SM2refSignature sm2Sign(SM2refPrivateKey refPrivateKey, byte[] input) throws CryptoException {
		throw new CryptoException("not implement");
	}

	@Override
	public boolean sm2Verify(int keyIndex, byte[] dataInput, SM2refSignature refSig) throws CryptoException {
		throw new CryptoException("not implement");
	}

	@Override
	public boolean sm2Verify(SM2refPublicKey refPublicKey, byte[] dataInput, SM2refSignature refSig) throws CryptoException {
		throw new CryptoException("not implement");
	}

	/**
	 * This overload takes the caller's own long-term private and public keys as objects. The next
	 * one names the own long-term key by keyIndex instead. Both also take own temporary keys, the
	 * peer's public and temporary public keys, klen and isSender.
	 */
	@Override
	public byte[] agreement(boolean isSender, int klen, SM2refPrivateKey refSelfPrivateKey,
			SM2refPublicKey refSelfPublicKey, SM2refPrivateKey refSelfTempPrivateKey,
			SM2refPublicKey refSelfTempPublicKey, SM2refPublicKey refPeerPublicKey,
			SM2refPublicKey refPeerTempPublickey) throws CryptoException {
		throw new CryptoException("not implement");
	}

	@Override
	public byte[] agreement(boolean isSender, int klen, int keyIndex, SM2refPrivateKey refSelfTempPrivateKey,
			SM2refPublicKey refSelfTempPublicKey, SM2refPublicKey refPeerPublicKey,
			SM2refPublicKey refPeerTempPublickey) throws CryptoException {
		throw new CryptoException("not implement");
	}

	/**
	 * The encrypt and decrypt pairs differ only in how the symmetric key is given: raw bytes here,
	 * a device key index in the overloads below.
	 */
	@Override
	public byte[] encrypt(int algId, byte[] key, byte[] iv, byte[] input) throws CryptoException {
		throw new CryptoException("not implement");
	}

	@Override
	public byte[] decrypt(int algId, byte[] key, byte[] iv, byte[] input) throws CryptoException {
		throw new CryptoException("not implement");
	}

	@Override
	public byte[] encrypt(int algId, int keyIndex, byte[] iv, byte[] input) throws CryptoException {
		throw new CryptoException("not implement");
	}

	@Override
	public byte[] decrypt(int algId, int keyIndex, byte[] iv, byte[] input) throws CryptoException {
		throw new CryptoException("not implement");
	}

	@Override
	public void login(byte[] password) throws CryptoException {
		throw new CryptoException("not implement");
	}

	@Override
	public byte[] getCertArrayBytes(int index, int algoType) throws CryptoException {
		throw new CryptoException("not implement");
	}

	@Override
	public int[] getKeyStatus(int algoType) throws CryptoException {
		throw new CryptoException("not implement");
	}

}
