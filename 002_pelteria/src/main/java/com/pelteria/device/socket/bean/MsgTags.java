/*
 * An ordered list of tagged values making up a message body. The TAG constants are the tag IDs.
 * Each entry is written as a 2-byte tag ID, a 2-byte value length and the value bytes. encode
 * writes entries in insertion order, and decode rebuilds the list from such bytes, replacing any
 * earlier contents. Lookups scan the list from the front.
 */
package com.pelteria.device.socket.bean;

import com.pelteria.device.soft.crypto.ParameterException;
import com.pelteria.util.Bytes;
import com.pelteria.util.PrintUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MsgTags {
	public static final int		TAG_SBX_FRAME_IN					= 0x1001;
	public static final int		TAG_SBX_FRAME_OUT					= 0x1002;

	public static final int		TAG_SBX_GETDEVINFO					= 0x1003;
	public static final int		TAG_SBX_PIN_TYPE					= 0x1005;
	public static final int		TAG_SBX_USER_PIN					= 0x1007;
	public static final int		TAG_SBX_NEW_USER_PIN				= 0x1008;
	public static final int		TAG_SBX_GENRANDOM_LEN				= 0x1009;
	public static final int		TAG_SBX_GENRANDOM_VAL				= 0x100A;

	public static final int		TAG_SBX_DATA_INPUT					= 0x1010;
	public static final int		TAG_SBX_DATA_OUTPUT					= 0x1011;
	
	public static final int		TAG_SBX_FILE_NAME					= 0x1018;
	public static final int		TAG_SBX_FILE_OFFSET					= 0x1019;
	public static final int		TAG_SBX_FILE_SIZE					= 0x101A;
	public static final int		TAG_SBX_DATA_LEN					= 0x101B;
	
	public static final int		TAG_SBX_SM2_PRVKEY					= 0x1020;
	public static final int		TAG_SBX_SM2_PUBKEY					= 0x1021;
	public static final int		TAG_SBX_SM2_SIGVAL					= 0x1022;
	public static final int		TAG_SBX_SM2_CIPHER					= 0x1027;
	
	public static final int		TAG_SBX_RSA_PRVKEY					= 0x1023;
	public static final int		TAG_SBX_RSA_PUBKEY					= 0x1024;
	public static final int		TAG_SBX_KEY_INDEX					= 0x1025;
	public static final int		TAG_SBX_KEY_SIZE					= 0x1026;
	
	public static final int		TAG_NETWROK_INFO					= 0x1031;
	
	public static final int		TAG_MODIFY_LOG_LEVEL				= 0x2005;

	/**
	 * One entry: a tag ID and its raw value, stored as given.
	 */
	static class Tags {
		private int tagid;
		private byte[] value;

		public int getTagid() {
			return tagid;
		}

		public byte[] getValue() {
			return value;
		}

		public Tags(int tagid, byte[] value) {
			this.tagid = tagid;
			this.value = value;
		}

		@Override
		public String toString() {
			return "Tags [tagid=" + tagid + ", value=" + Arrays.toString(value) + "]";
		}

	}

	private List<Tags> list = new ArrayList<Tags>();

	public MsgTags() {
	}

	public MsgTags(byte []bytes) throws ParameterException, IOException {
		decode(bytes);
	}

	/**
	 * Appends without checking for the tag, so a tag can appear more than once.
	 */
	public void add(int tagid, byte[] value) {
		list.add(new Tags(tagid, value));
	}

	/**
	 * Returns the value of the first entry with this tag; later duplicates are not reachable
	 * through this method. Returns null if the tag is absent.
	 */
	public byte[] get(int tagid) {
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).getTagid() == tagid) {
				return list.get(i).getValue();
			}
		}

		return null;
	}

	public boolean exists(int tagid) {
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).getTagid() == tagid) {
				return true;
			}
		}

		return false;
	}

	/**
	 * A null value is encoded with length 0 and no bytes. The main below encodes a 4-byte value as
	 * 8 bytes: tag, length 4, value. Write errors are swallowed, returning only what was written
	 * before them.
	 */
	public byte[] encode() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();

		try {
			for (int i = 0; i < list.size(); i++) {
				Tags t = list.get(i);
				out.write(Bytes.short2bytes(t.getTagid()));

				if(t.getValue() == null){
					out.write(Bytes.short2bytes(0));
				}
				else{
					out.write(Bytes.short2bytes(t.getValue().length));
					out.write(t.getValue());
				}
			}
		} catch (Exception e) {
		}

		return out.toByteArray();
	}
	
	/**
	 * Clears the list first, so the result holds only the entries from these bytes. Input that
	 * ends inside a tag ID, a length or a value throws ParameterException. A zero length yields an
	 * empty value array and reading continues.
	 */
	public void decode(byte [] bytes) throws IOException, ParameterException {
		byte []tmp = new byte[2];
		
		list.clear();
		
		ByteArrayInputStream in = new ByteArrayInputStream(bytes);
		while(in.available() > 0) {
			// ByteArrayInputStream.read returns fewer bytes, or -1, when the stream runs out, and
			// that short read is what detects truncated input.
			if(in.read(tmp) < 2) {
				throw new ParameterException();
			}
			int tagid = Bytes.bytes2short(tmp);

			if(in.read(tmp) < 2) {
				throw new ParameterException();
			}
			int length = Bytes.bytes2short(tmp);
			
			byte[] value = new byte[length];
			if(in.read(value) < length) {
				throw new ParameterException();
			}
			
			list.add(new Tags(tagid, value));
		}
	}

	@Override
	public String toString() {
		return "MsgTags [list=" + list + "]";
	}

	public static void main(String[] args) throws Exception {
		MsgTags tags = new MsgTags();
		tags.add(MsgTags.TAG_SBX_GENRANDOM_LEN, Bytes.int2bytes(64));
		PrintUtil.printWithHex(tags.encode());
		System.out.println(Bytes.bytes2hex(tags.encode()));
		
		MsgTags t = new MsgTags();
		t.decode(tags.encode());
		System.out.println(t);
	}
}
