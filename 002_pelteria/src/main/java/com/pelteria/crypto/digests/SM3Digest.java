/*
 * Adapts the SM3 class to BouncyCastle's ExtendedDigest by forwarding every update, doFinal and
 * reset to one private SM3 instance.
 */
package com.pelteria.crypto.digests;

import com.pelteria.device.soft.sm3.SM3;
import org.bouncycastle.crypto.ExtendedDigest;

/**
 * SM3 摘要 (BouncyCastle Digest 接口)
 */
public class SM3Digest implements ExtendedDigest {

	/**
	 * Each digest object owns its own running state. doFinal resets it, so the object can be
	 * reused straight away.
	 */
	private SM3 sm3 = new SM3();

	public String getAlgorithmName() {
		return "SM3";
	}

	public int getDigestSize() {
		return 32;
	}

	/**
	 * 64 matches the block size at which SM3 runs its compression step.
	 */
	public int getByteLength() {
		return 64;
	}

	public void update(byte in) {
		sm3.update(in);
	}

	public void update(byte[] in, int inOff, int len) {
		sm3.update(in, inOff, len);
	}

	public int doFinal(byte[] out, int outOff) {
		return sm3.doFinal(out, outOff);
	}

	public void reset() {
		sm3.reset();
	}
}
