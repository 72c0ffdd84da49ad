/*
 * Wraps a Msg in its encrypted wire form and unwraps it again with triple-DES in CBC mode under a
 * fixed key and zero IV. For encryption, the plaintext is Msg.encode() padded to a multiple of 8.
 * The ciphertext is prefixed with its 4-byte length. Decryption reverses this and uses the length
 * prefix inside the plaintext to cut off the padding. bytes always holds the framed ciphertext
 * that is sent as is.
 */
package com.pelteria.device.socket.bean;

import com.pelteria.device.soft.crypto.ParameterException;
import com.pelteria.device.soft.crypto.SymmCrypto;
import com.pelteria.util.Bytes;

import java.io.IOException;
import java.util.Arrays;

public class CipherMsg {
	private Msg msg;
	private byte[] bytes;
	/**
	 * The same key and iv serve both directions, so both ends must use identical values.
	 */
	static private final byte[] key = {(byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00} ;
	static private final byte[] iv = new byte[8];
	
	public Msg getMsg() {
		return msg;
	}

	public byte[] getBytes() {
		return bytes;
	}

	/**
	 * Keeps the received frame unchanged in bytes and decodes msg from it.
	 */
	public CipherMsg(byte [] bytes) throws ParameterException, IOException {
		this.bytes = bytes;
		msg = decrypt(bytes);
	}
	
	public CipherMsg(Msg msg) {
		
		byte[] buf=null;
		try {
			buf = padding(msg.encode());
			SymmCrypto crypto = SymmCrypto.getInstance(SymmCrypto.DES3);
			buf = crypto.encrypt(SymmCrypto.CBC, key, iv, buf);			
		} catch (ParameterException e) {
			e.printStackTrace();
		}
		
		this.msg = msg;
		// The outer 4-byte prefix counts only the ciphertext, not itself.
		this.bytes = Bytes.catbytes(Bytes.int2bytes(buf.length), buf);
	}
	
	/**
	 * Always adds 1 to 8 bytes, each equal to the pad count. A 20-byte message gets 4 bytes of
	 * value 4, and a 16-byte message gets a full 8 bytes of value 8.
	 */
	private static byte[] padding(byte[] encode) {
		int padd = (encode.length/8 + 1) * 8 - encode.length;
		
		byte[] buf = new byte[encode.length+padd];
		Arrays.fill(buf, (byte)padd);
		System.arraycopy(encode, 0, buf, 0, encode.length);

		return buf;
	}
	
	/**
	 * Strips the outer length prefix, decrypts, then reads the 4-byte length Msg.encode wrote to
	 * take exactly header plus tags, so the padding bytes are ignored without being checked. It
	 * also overwrites this object's msg.
	 */
	public Msg decrypt(byte[] bytes) throws ParameterException, IOException {
		int len = Bytes.bytes2int(bytes);
		byte [] buf = Bytes.subbytes(bytes, 4, len);
		
		
		try {
			SymmCrypto crypto = SymmCrypto.getInstance(SymmCrypto.DES3);
			buf = crypto.decrypt(SymmCrypto.CBC, key, iv, buf);			
		} catch (ParameterException e) {
			e.printStackTrace();
			throw e;
		}
		
		len = Bytes.bytes2int(buf);
		buf = Bytes.subbytes(buf, 4, len);
		
		msg = new Msg(buf);
		return msg;
	}
	
	public static void main( String[] args ) throws ParameterException, IOException{
		byte [] buf = Bytes.hex2bytes("00000088818640DC7341C12C59EEE893E675B1F7318E8022B02CAC615BA3DF7CDB7E7B7A36D18522BCBC835C196D2413BF81DCD8E25E29AC4F263F90F1B72981DF6F9736315858703866719C16E4F088073F9AFCF591AD899595DB8764A027CB316480BF205BF0EB941261E1789DE71D6A8FF9329DB399E10F4886E8C5F17A6023A81E9C308577115DE2F5C0");
		CipherMsg cmsg = new CipherMsg(buf);

		System.out.println(cmsg.getMsg());
	}
	
	@Override
	public String toString() {
		return "CipherMsg [msg=" + msg + ", \nbytes=" + Bytes.bytes2hex(bytes)
				+ "]";
	}
	
}
