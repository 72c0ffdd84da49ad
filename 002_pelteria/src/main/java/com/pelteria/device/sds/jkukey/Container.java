/*
 * Describes one key container as a fixed 273-byte record: version flag, slot index, algorithm, two
 * key lengths, six two-byte file ids and two 128-byte name fields. The index constructor builds a
 * new record and derives each file id from the slot and algorithm. It fills the name and id fields
 * with the same random UUID. encode writes the fields in the same order the byte-array constructor
 * reads them back, so the two must change together.
 */
package com.pelteria.device.sds.jkukey;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.UUID;

public class Container {
	/**
	 * These are the AlgType values that isRsa and the SM2 file-id choices in the index constructor
	 * compare against.
	 */
	public static byte ALGO_RSA = 1;
	public static byte ALGO_SM2 = 2;
	byte VerFlag;
	byte Index;
	byte AlgType;
	byte ExKeyLen;
	byte SignKeyLen;
	byte[] ExPubKeyFID = new byte[2];
	byte[] ExPriKeyFID = new byte[2];
	byte[] ExCertFID = new byte[2];
	byte[] SignPubKeyFID = new byte[2];
	byte[] SignPriKeyFID = new byte[2];
	byte[] SignCertFID = new byte[2];
	/**
	 * Both name fields are zero-padded; getContainerName strips the padding when reading.
	 */
	byte[] ContainerName = new byte[128];
	byte[] ContainerID = new byte[128];

	public boolean isRsa() {
		if (AlgType == ALGO_RSA) return true;
		return false;
	}
	
	public int getAlgType() {
		return AlgType;
	}

	public byte getIndex() {
		return Index;
	}

	public byte getExKeyLen() {
		return ExKeyLen;
	}

	public byte getSignKeyLen() {
		return SignKeyLen;
	}
	
	public byte[] getExPriKeyFID() {
		return ExPriKeyFID;
	}
	
	public byte[] getExCertFID() {
		return ExCertFID;
	}
	
	public byte[] getSignPubKeyFID() {
		return SignPubKeyFID;
	}
	
	public byte[] getSignPriKeyFID() {
		return SignPriKeyFID;
	}
	
	public byte[] getSignCertFID() {
		return SignCertFID;
	}
	
	public byte[] getExPubKeyFID() {
		return ExPubKeyFID;
	}
	
	public void setExKeyLen(int exKeylen) {
		ExKeyLen =  (byte)exKeylen;
	}

	public void setSignKeyLen(int signKeyLen) {
		SignKeyLen =  (byte)signKeyLen;
	}
	
	public void setAlgType(int algo) {
		AlgType =  (byte)algo;
	}
	
	/**
	 * Turns padding zeros into spaces and then removes every space, so any space inside the name
	 * itself is dropped as well.
	 */
	public String getContainerName() {
		return new String(ContainerName).replace('\0', ' ').replace(" ", "");
	}

	/**
	 * 5 one-byte fields + 6 two-byte file ids + 2 × 128 name bytes = 273, the length encode
	 * produces.
	 */
	public static int sizeof() {
		return 273;
	}

	/**
	 * The IOException declared by write is not raised by an in-memory stream, so the output always
	 * has all 273 bytes.
	 */
	public byte[] encode() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			out.write(VerFlag);
			out.write(Index);
			out.write(AlgType);
			out.write(ExKeyLen);
			out.write(SignKeyLen);
			out.write(ExPubKeyFID);
			out.write(ExPriKeyFID);
			out.write(ExCertFID);
			out.write(SignPubKeyFID);
			out.write(SignPriKeyFID);
			out.write(SignCertFID);
			out.write(ContainerName);
			out.write(ContainerID);
		} catch (Exception e) {
		}
		return out.toByteArray();
	}
	
	/**
	 * For slot i, exchange objects get low byte 2i and signing objects get 2i+1. The high byte is
	 * 2 for public keys, 3 for private keys and 5 for certificates, and becomes 17 or 18 for SM2
	 * keys. Example: index 1 with SM2 gives signing private key {18, 3}. Only the length for the
	 * chosen role is set; the other length stays 0.
	 */
	public Container(int index, boolean isSignKey, int  algo, int  klen) {
		this.VerFlag = 1;
		this.Index = (byte)index;
		this.AlgType = (byte)algo;
		if (isSignKey) this.SignKeyLen = (byte)klen;
		else this.ExKeyLen = (byte) klen;
		
		this.ExPubKeyFID[0] = 2;
		this.ExPubKeyFID[1] = (byte)(index * 2);
		if (this.AlgType == ALGO_SM2) ExPubKeyFID[0] = 17;
		
		this.ExPriKeyFID[0] = 3;
		this.ExPriKeyFID[1] = (byte)(index * 2);
		if (this.AlgType == ALGO_SM2) ExPriKeyFID[0] = 18;
		
		this.ExCertFID[0] = 5;
		this.ExCertFID[1] = (byte)(index * 2);
		
		this.SignPubKeyFID[0] = 2;
		this.SignPubKeyFID[1] = (byte)(index * 2 + 1);
		if (this.AlgType == ALGO_SM2) SignPubKeyFID[0] = 17;
		
		this.SignPriKeyFID[0] = 3;
		this.SignPriKeyFID[1] = (byte)(index * 2 + 1);
		if (this.AlgType == ALGO_SM2) SignPriKeyFID[0] = 18;
		
		this.SignCertFID[0] = 5;
		this.SignCertFID[1] = (byte)(index * 2 + 1);
		
		// Name and id hold the same 38-character braced upper-case UUID; the rest of each 128-byte
		// field stays zero.
		UUID uuid = UUID.randomUUID();
		String str = "{" + uuid.toString().toUpperCase() + "}";
		System.arraycopy(str.getBytes(), 0, this.ContainerName, 0, str.getBytes().length);
		System.arraycopy(str.getBytes(), 0, this.ContainerID, 0, str.getBytes().length);
	}
	
	/**
	 * If the array is shorter than 273 bytes, single-byte fields past the end read as 0xFF. Array
	 * fields past the end keep their zero contents or are only partly filled.
	 */
	public Container(byte[] dat) {
		ByteArrayInputStream in = new ByteArrayInputStream(dat);
		this.VerFlag = (byte)in.read();
		this.Index =  (byte)in.read();
		this.AlgType =  (byte)in.read();
		this.ExKeyLen =  (byte)in.read();
		this.SignKeyLen =  (byte)in.read();
		try {
			in.read(this.ExPubKeyFID);
			in.read(this.ExPriKeyFID);
			in.read(this.ExCertFID);
					
			in.read(this.SignPubKeyFID);
			in.read(this.SignPriKeyFID);
			in.read(this.SignCertFID);
		
			in.read(this.ContainerName);
			in.read(this.ContainerID);
		} catch (IOException e) { }
	}
}
