/*
 * A device message: a fixed-size MsgHeader followed by a tag list. The byte constructor expects
 * the header immediately followed by the tags, with no length prefix. encode() adds that 4-byte
 * prefix, and CipherMsg.decrypt strips it.
 */
package com.pelteria.device.socket.bean;

import com.pelteria.device.soft.crypto.ParameterException;
import com.pelteria.util.Bytes;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class Msg {
	protected MsgHeader header;
	protected MsgTags body;

	public Msg(byte[] bytes) throws ParameterException, IOException {
		// Everything after the 56 header bytes is parsed as tags.
		this.header = new MsgHeader(Bytes.subbytes(bytes, 0, MsgHeader.sizeof()));
		this.body = new MsgTags(Bytes.subbytes(bytes, MsgHeader.sizeof(), bytes.length - MsgHeader.sizeof()));
	}

	public MsgHeader getHeader() {
		return header;
	}

	public MsgTags getBody() {
		return body;
	}

	public Msg(int iMsgID, int iProcessTypeID, MsgTags body) {
		this.header = new MsgHeader(iMsgID, iProcessTypeID);
		this.body = body;
	}

	@Override
	public String toString() {
		return "Msg [header=" + header + ", body=" + body + "]";
	}

	/**
	 * Writes the 4-byte total length of header plus body, then the header, then the body if
	 * present. A body of one 4-byte tag encodes to 8 bytes, so the prefix is 64 and the output is
	 * 68 bytes. Any write error is swallowed, and the result is whatever was written before it.
	 */
	public byte[] encode() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();

		try {
			if (body == null) {
				out.write(Bytes.int2bytes(header.size()));
				out.write(header.encode());
			} else {
				byte [] buf = body.encode();
				out.write(Bytes.int2bytes(header.size() + buf.length));
				out.write(header.encode());
				out.write(buf);
			}

		} catch (Exception e) {
		}

		return out.toByteArray();
	}

	public static void main(String[] args) {
		MsgTags tags = new MsgTags();
		tags.add(MsgTags.TAG_SBX_GENRANDOM_LEN, Bytes.int2bytes(64));
		Msg msg = new Msg(0x3EB, MsgHeader.PTID_WORKD, tags);
		System.out.println(msg);

		CipherMsg cmsg = new CipherMsg(msg);
		System.out.println(cmsg);
	}
}
