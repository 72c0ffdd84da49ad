package com.pelteria.device.socket;

import static org.junit.Assert.*;

import com.pelteria.device.socket.bean.CipherMsg;
import com.pelteria.device.socket.bean.Msg;
import com.pelteria.device.socket.bean.MsgTags;
import com.pelteria.device.socket.bean.ReqLogin;
import com.pelteria.device.soft.crypto.ParameterException;
import com.pelteria.util.Bytes;

import org.junit.Test;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The V1 frame of SBoxCmd: len4 | 3DES-CBC(zero key, zero IV) of msgLen4 | MsgHeader 56 | tags id2 len2
 * value | 1..8 padding bytes each equal to the pad length.
 */
public class CBoxFramingTest {

	static byte[] des(int mode, byte[] data) throws Exception {
		Cipher c = Cipher.getInstance("DESede/CBC/NoPadding");
		c.init(mode, new SecretKeySpec(new byte[24], "DESede"), new IvParameterSpec(new byte[8]));
		return c.doFinal(data);
	}

	@Test
	public void requestFrame() throws Exception {
		MsgTags tags = new MsgTags();
		tags.add(MsgTags.TAG_SBX_GENRANDOM_LEN, Bytes.int2bytes(64));
		assertEquals("1009000400000040", Bytes.bytes2hex(tags.encode()));
		byte[] frame = new CipherMsg(new Msg(1003, 3, tags)).getBytes();
		assertEquals(frame.length - 4, Bytes.bytes2int(frame));
		byte[] plain = des(Cipher.DECRYPT_MODE, Bytes.subbytes(frame, 4, frame.length - 4));
		assertEquals(72, plain.length);
		assertEquals(56 + 8, Bytes.bytes2int(plain, 0));
		assertEquals(3, Bytes.bytes2int(plain, 4));		// ProcessTypeID
		assertEquals(1, Bytes.bytes2int(plain, 4 + 8));		// MsgVer
		assertEquals(1003, Bytes.bytes2int(plain, 4 + 12));	// MsgID
		assertEquals("123", new String(plain, 4 + 20, 3));	// SeqNo
		assertEquals(9000, Bytes.bytes2int(plain, 4 + 44));	// AppNode
		assertEquals(0, Bytes.bytes2int(plain, 4 + 52));		// RetCode
		assertEquals("100900040000004004040404", Bytes.bytes2hex(Bytes.subbytes(plain, 60, 12)));
	}

	/** Padding is always added: 8 bytes of 8 when the message is already a multiple of 8 (n = 8). */
	@Test
	public void paddingAndRoundTrip() throws Exception {
		for (int n = 1; n <= 8; n++) {
			MsgTags tags = new MsgTags();
			byte[] value = Arrays.copyOf("abcdefgh".getBytes(), n);
			tags.add(MsgTags.TAG_SBX_DATA_INPUT, value);
			CipherMsg msg = new CipherMsg(new Msg(1013, 3, tags));
			byte[] plain = des(Cipher.DECRYPT_MODE, Bytes.subbytes(msg.getBytes(), 4, msg.getBytes().length - 4));
			int pad = 8 - (64 + n) % 8;
			assertEquals(64 + n + pad, plain.length);
			for (int i = 64 + n; i < plain.length; i++) {
				assertEquals(pad, plain[i]);
			}
			assertArrayEquals(value, new CipherMsg(msg.getBytes()).getMsg().getBody().get(MsgTags.TAG_SBX_DATA_INPUT));
		}
	}

	/** A reply carries the request header with RetCode set and no tags. */
	@Test
	public void errorReply() throws Exception {
		byte[] plain = Arrays.copyOf(new Msg(1018, 3, null).encode(), 64);
		System.arraycopy(Bytes.int2bytes(0x01000008), 0, plain, 56, 4);
		Arrays.fill(plain, 60, 64, (byte) 4);
		byte[] enc = des(Cipher.ENCRYPT_MODE, plain);
		Msg reply = new CipherMsg(Bytes.catbytes(Bytes.int2bytes(enc.length), enc)).getMsg();
		assertEquals(0x01000008, reply.getHeader().getRetCode());
		assertEquals("密钥不存在[0x01000008]", reply.getHeader().getRetInfo());
		assertNull(reply.getBody().get(MsgTags.TAG_SBX_DATA_OUTPUT));
	}

	/** A login request built before any password is set: the 60 bytes its first word declares. */
	@Test
	public void loginFrameWithoutPassword() {
		byte[] frame = new ReqLogin().encode();
		assertEquals(60, frame.length);
		assertEquals(60, Bytes.bytes2int(frame));
	}

	@Test(expected = ParameterException.class)
	public void truncatedTag() throws Exception {
		new MsgTags(Bytes.hex2bytes("100900040000"));
	}
}
