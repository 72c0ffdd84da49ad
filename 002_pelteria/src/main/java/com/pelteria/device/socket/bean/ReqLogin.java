/*
 * Login request: three ints followed by three 16-byte blocks, encoded in field order. The password
 * fills the first block and is padded with zeros. The second and third blocks stay zero because
 * nothing in this class sets them.
 */
package com.pelteria.device.socket.bean;

import com.pelteria.util.Bytes;

import java.io.ByteArrayOutputStream;

public class ReqLogin {
	private int nTotalLength;
	private int nProtocalVersion;
	private int nSessionID;
	private byte[] connectPwd = new byte[0];
	private byte[] prikeyAutehenCode = new byte[16];
	private byte[] reserved = new byte[16];
	
	public ReqLogin(int nTotalLength, int nProtocalVersion, int nSessionID) {
		super();
		this.nTotalLength = nTotalLength;
		this.nProtocalVersion = nProtocalVersion;
		this.nSessionID = nSessionID;
	}

	public ReqLogin() {
		// The default total length 60 matches the encoded size: 12 bytes of ints plus three
		// 16-byte blocks.
		this(60, 0x01000000, 123);
	}
	
	public void setConnectPwd(byte[] sConnectPwd) {
		this.connectPwd = sConnectPwd;
	}
	
	public byte[] encode() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();

		try {
			out.write(Bytes.int2bytes(nTotalLength));
			out.write(Bytes.int2bytes(nProtocalVersion));
			out.write(Bytes.int2bytes(nSessionID));
			out.write(connectPwd);
			// Pads a short password to 16 bytes. A password of 16 bytes or more is written whole
			// with no padding, which makes the output longer than 60.
			for(int i=connectPwd.length; i<16; i++)
				out.write(0);
			out.write(prikeyAutehenCode);
			out.write(reserved);
		} catch (Exception e) {
		}

		return out.toByteArray();
	}
}
