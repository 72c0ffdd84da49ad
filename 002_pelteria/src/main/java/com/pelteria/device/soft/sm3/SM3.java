/*
 * Implements the SM3 hash over a 64-byte block buffer. update feeds one byte at a time and calls
 * compress each time the buffer fills. doFinal appends the padding and the bit length through the
 * same update path, writes the eight state words big-endian, and resets. getza hashes the public
 * key and user ID with a separate SM3 instance into a 32-byte Z value, which initWithId feeds into
 * this instance as a message prefix.
 */
package com.pelteria.device.soft.sm3;

import com.pelteria.device.bean.GlobalData;

import java.io.ByteArrayOutputStream;

/**
 * SM3 杂凑算法 (GB/T 32905-2016), 摘要长度 32 字节
 */
public class SM3 {

	private static final int[] IV = { 0x7380166f, 0x4914b2b9, 0x172442d7, 0xda8a0600,
			0xa96f30bc, 0x163138aa, 0xe38dee4d, 0xb0fb0e4e };

	/**
	 * The chaining state starts as a copy of IV, so compress can update it in place without
	 * touching the shared constant.
	 */
	private int[] v = IV.clone();
	private byte[] block = new byte[64];
	private int blockLen = 0;
	/**
	 * Counts message bytes. Padding also passes through update and raises it, which is why doFinal
	 * saves the bit length first.
	 */
	private long total = 0;

	public void update(byte b) {
		block[blockLen++] = b;
		total++;
		if (blockLen == 64) {
			compress(block);
			blockLen = 0;
		}
	}

	public void update(byte[] in, int off, int len) {
		for (int i = 0; i < len; i++) {
			update(in[off + i]);
		}
	}

	/**
	 * 输出摘要并复位
	 */
	public int doFinal(byte[] out, int off) {
		// Example: for 3 input bytes, bits = 24. After 0x80, blockLen is 4, and 52 zeros reach 56.
		// The 8 length bytes then fill the block to 64 and trigger the last compress. With 56
		// message bytes, 0x80 makes blockLen 57, so the zeros run past 64 into a second block
		// before reaching 56.
		long bits = total * 8;
		update((byte) 0x80);
		while (blockLen != 56) {
			update((byte) 0);
		}
		// Writes the 64-bit bit count most significant byte first, filling bytes 56 to 63.
		for (int i = 7; i >= 0; i--) {
			update((byte) (bits >>> (i * 8)));
		}
		for (int i = 0; i < 8; i++) {
			out[off + 4 * i] = (byte) (v[i] >>> 24);
			out[off + 4 * i + 1] = (byte) (v[i] >>> 16);
			out[off + 4 * i + 2] = (byte) (v[i] >>> 8);
			out[off + 4 * i + 3] = (byte) v[i];
		}
		// Resetting here lets the same object start a new message with no separate reset call.
		reset();
		return 32;
	}

	public void reset() {
		v = IV.clone();
		blockLen = 0;
		total = 0;
	}

	/**
	 * 以公钥 (x, y) 与用户 ID 计算 Z 值并作为消息前缀输入
	 */
	public void initWithId(byte[] x, byte[] y, byte[] id) {
		byte[] za = getza(x, y, id);
		update(za, 0, za.length);
	}

	/**
	 * Z = SM3(ENTL || ID || a || b || Gx || Gy || x || y)
	 */
	public byte[] getza(byte[] x, byte[] y, byte[] id) {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// ENTL is the ID length in bits, stored as two big-endian bytes. For example, a 16-byte ID
		// gives 128, written as 0x00, 0x80. Only the low 16 bits are kept, since write(int) stores
		// one byte.
		int entl = id.length * 8;
		buf.write(entl >>> 8);
		buf.write(entl);
		buf.write(id, 0, id.length);
		// BigInteger.toByteArray can return a leading sign byte or fewer than 32 bytes, so write32
		// normalises each value to exactly 32.
		write32(buf, GlobalData.a.toByteArray());
		write32(buf, GlobalData.b.toByteArray());
		write32(buf, GlobalData.Gx.toByteArray());
		write32(buf, GlobalData.Gy.toByteArray());
		write32(buf, x);
		write32(buf, y);
		byte[] in = buf.toByteArray();
		// A separate instance is used so computing Z does not disturb this object's running state.
		SM3 sm3 = new SM3();
		sm3.update(in, 0, in.length);
		byte[] za = new byte[32];
		sm3.doFinal(za, 0);
		return za;
	}

	/**
	 * Keeps the last up to 32 bytes and left-pads with zeros. For example, a 33-byte array with a
	 * leading 0x00 loses that byte, and a 31-byte array gains one zero byte in front.
	 */
	private static void write32(ByteArrayOutputStream buf, byte[] b) {
		byte[] r = new byte[32];
		int n = Math.min(b.length, 32);
		System.arraycopy(b, b.length - n, r, 32 - n, n);
		buf.write(r, 0, 32);
	}

	private void compress(byte[] b) {
		// Expands the block into 68 words. The first 16 are read big-endian, and each later word
		// mixes five earlier ones with rotations.
		int[] w = new int[68];
		for (int j = 0; j < 16; j++) {
			w[j] = ((b[4 * j] & 0xFF) << 24) | ((b[4 * j + 1] & 0xFF) << 16) | ((b[4 * j + 2] & 0xFF) << 8) | (b[4 * j + 3] & 0xFF);
		}
		for (int j = 16; j < 68; j++) {
			int t = w[j - 16] ^ w[j - 9] ^ Integer.rotateLeft(w[j - 3], 15);
			w[j] = (t ^ Integer.rotateLeft(t, 15) ^ Integer.rotateLeft(t, 23)) ^ Integer.rotateLeft(w[j - 13], 7) ^ w[j - 6];
		}
		int a = v[0], bb = v[1], c = v[2], d = v[3], e = v[4], f = v[5], g = v[6], h = v[7];
		for (int j = 0; j < 64; j++) {
			// Both the round constant and the boolean functions ff and gg switch form at round 16.
			int tj = j < 16 ? 0x79cc4519 : 0x7a879d8a;
			// rotateLeft already reduces its distance modulo 32, so j % 32 gives the same result
			// as j.
			int ss1 = Integer.rotateLeft(Integer.rotateLeft(a, 12) + e + Integer.rotateLeft(tj, j % 32), 7);
			int ss2 = ss1 ^ Integer.rotateLeft(a, 12);
			int ff = j < 16 ? (a ^ bb ^ c) : ((a & bb) | (a & c) | (bb & c));
			int gg = j < 16 ? (e ^ f ^ g) : ((e & f) | (~e & g));
			// w[j] ^ w[j + 4] supplies the second expanded word inline, which is why w needs 68
			// entries for 64 rounds.
			int tt1 = ff + d + ss2 + (w[j] ^ w[j + 4]);
			int tt2 = gg + h + ss1 + w[j];
			d = c;
			c = Integer.rotateLeft(bb, 9);
			bb = a;
			a = tt1;
			h = g;
			g = Integer.rotateLeft(f, 19);
			f = e;
			e = tt2 ^ Integer.rotateLeft(tt2, 9) ^ Integer.rotateLeft(tt2, 17);
		}
		// XORing the round result back into the chaining state finishes the block, so the next
		// block builds on this one.
		v[0] ^= a; v[1] ^= bb; v[2] ^= c; v[3] ^= d;
		v[4] ^= e; v[5] ^= f; v[6] ^= g; v[7] ^= h;
	}
}
