/*
 * Implements SM4 for one 16-byte block per call, with no mode or padding. processBlock derives 32
 * round keys from the key on every call, runs 32 rounds over a 36-word array, and emits the last
 * four words in reverse order. Decryption is the same process with the round keys taken in
 * reverse.
 */
package com.pelteria.device.soft.sm4;

/**
 * SM4 分组密码 (GB/T 32907-2016), 分组与密钥均为 16 字节
 */
public class SM4 {

	private static final int[] FK = { 0xa3b1bac6, 0x56aa3350, 0x677d9197, 0xb27022dc };

	private static final byte[] SBOX = toBytes(
			"d690e9fecce13db716b614c228fb2c052b679a762abe04c3aa441326498606999c4250f491ef987a33540b43edcfac62"
			+ "e4b31ca9c908e89580df94fa758f3fa64707a7fcf37317ba83593c19e6854fa8686b81b27164da8bf8eb0f4b70569d35"
			+ "1e240e5e6358d1a225227c3b01217887d40046579fd327524c3602e7a0c4c89eeabf8ad240c738b5a3f7f2cef96115a1"
			+ "e0ae5da49b341a55ad933230f58cb1e31df6e22e8266ca60c02923ab0d534e6fd5db3745defd8e2f03ff6a726d6c5b51"
			+ "8d1baf92bbddbc7f11d95c411f105ad80ac13188a5cd7bbd2d74d012b8e5b4b08969974a0c96777e65b9f109c56ec684"
			+ "18f07dec3adc4d2079ee5f3ed7cb3948");

	/**
	 * Each pair of hex digits becomes one byte.
	 */
	private static byte[] toBytes(String hex) {
		byte[] r = new byte[hex.length() / 2];
		for (int i = 0; i < r.length; i++) {
			r[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return r;
	}

	/**
	 * Substitutes each of the four bytes of the word through SBOX independently.
	 */
	private static int tau(int a) {
		return ((SBOX[(a >>> 24) & 0xFF] & 0xFF) << 24) | ((SBOX[(a >>> 16) & 0xFF] & 0xFF) << 16)
				| ((SBOX[(a >>> 8) & 0xFF] & 0xFF) << 8) | (SBOX[a & 0xFF] & 0xFF);
	}

	private static int getInt(byte[] b, int off) {
		return ((b[off] & 0xFF) << 24) | ((b[off + 1] & 0xFF) << 16) | ((b[off + 2] & 0xFF) << 8) | (b[off + 3] & 0xFF);
	}

	/**
	 * Only the first 16 key bytes are read, and a shorter key throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private static int[] roundKeys(byte[] key) {
		int[] k = new int[36];
		int[] rk = new int[32];
		for (int i = 0; i < 4; i++) {
			k[i] = getInt(key, 4 * i) ^ FK[i];
		}
		for (int i = 0; i < 32; i++) {
			int ck = 0;
			// Byte j of ck is (4i + j) * 7 mod 256. For example, i = 0 gives 0x00070e15 and i = 1
			// gives 0x1c232a31.
			for (int j = 0; j < 4; j++) {
				ck = (ck << 8) | (((4 * i + j) * 7) & 0xFF);
			}
			int t = tau(k[i + 1] ^ k[i + 2] ^ k[i + 3] ^ ck);
			// The key schedule uses rotations 13 and 23, unlike the 2, 10, 18, 24 used in the data
			// rounds.
			k[i + 4] = k[i] ^ t ^ Integer.rotateLeft(t, 13) ^ Integer.rotateLeft(t, 23);
			rk[i] = k[i + 4];
		}
		return rk;
	}

	/**
	 * 加密或解密一个 16 字节分组
	 */
	public byte[] processBlock(boolean forEncryption, byte[] key, byte[] in) {
		// Round keys are rebuilt on every call, so the same instance can be used with different
		// keys. The input must have at least 16 bytes.
		int[] rk = roundKeys(key);
		int[] x = new int[36];
		for (int i = 0; i < 4; i++) {
			x[i] = getInt(in, 4 * i);
		}
		for (int i = 0; i < 32; i++) {
			// Decryption differs only in reading round keys from 31 down to 0.
			int t = tau(x[i + 1] ^ x[i + 2] ^ x[i + 3] ^ rk[forEncryption ? i : 31 - i]);
			x[i + 4] = x[i] ^ t ^ Integer.rotateLeft(t, 2) ^ Integer.rotateLeft(t, 10)
					^ Integer.rotateLeft(t, 18) ^ Integer.rotateLeft(t, 24);
		}
		byte[] out = new byte[16];
		// The output takes x[35], x[34], x[33], x[32] in that order, which is the final word
		// reversal.
		for (int i = 0; i < 4; i++) {
			int w = x[35 - i];
			out[4 * i] = (byte) (w >>> 24);
			out[4 * i + 1] = (byte) (w >>> 16);
			out[4 * i + 2] = (byte) (w >>> 8);
			out[4 * i + 3] = (byte) w;
		}
		return out;
	}
}
