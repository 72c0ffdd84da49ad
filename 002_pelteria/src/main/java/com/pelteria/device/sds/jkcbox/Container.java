/*
 * Holds one 74-byte container record and converts it to and from bytes. The record has ten
 * single-byte fields followed by a 64-byte name. Those fields are the index, the algorithm, two
 * key lengths, and six slot indices for the exchange and signing public key, private key and
 * certificate. The constructor and encode use the same field order, so decoding and re-encoding
 * keeps the layout, and sizeof returns that total length.
 */
package com.pelteria.device.sds.jkcbox;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * 容器
 * 
 */
public class Container {

	/**
	 * Algorithm codes stored in the single algoType byte; isRsa tests only for code 1.
	 */
	public static int ALGO_RSA = 1;
	public static int ALGO_SM2 = 30;
	
	public static int sizeof() {
		return 74;
	}

	private byte index;
	private byte algoType;
	private byte exKeyLen;
	private byte signKeyLen;
	private byte exPubKeyIndex;
	private byte exPriKeyIndex;
	private byte exCertIndex;
	private byte signPubKeyIndex;
	private byte signPriKeyIndex;
	private byte signCertIndex;
	private byte[] name = new byte[64];

	/**
	 * Fields are read in layout order; if the array runs short, read() returns -1, which is stored
	 * as byte -1, and the unread tail of name stays zero.
	 */
	public Container(byte[] bytes) {
		ByteArrayInputStream in = new ByteArrayInputStream(bytes);
		index = (byte) in.read();
		algoType = (byte) in.read();
		exKeyLen = (byte) in.read();
		signKeyLen = (byte) in.read();
		exPubKeyIndex = (byte) in.read();
		exPriKeyIndex = (byte) in.read();
		exCertIndex = (byte) in.read();
		signPubKeyIndex = (byte) in.read();
		signPriKeyIndex = (byte) in.read();
		signCertIndex = (byte) in.read();
		// The catch exists because InputStream.read(byte[]) declares IOException.
		try {
			in.read(name);
		} catch (IOException e) {
		}
	}

	public void setIndex(byte index) {
		this.index = index;
	}

	/**
	 * The int setters keep only the low 8 bits, so a value of 256 would be stored as 0.
	 */
	public void setAlgoType(int algoType) {
		this.algoType = (byte) algoType;
	}

	public void setExKeyLen(int exKeyLen) {
		this.exKeyLen = (byte) exKeyLen;
	}

	public void setSignKeyLen(int signKeyLen) {
		this.signKeyLen = (byte) signKeyLen;
	}

	public void setExPubKeyIndex(byte exPubKeyIndex) {
		this.exPubKeyIndex = exPubKeyIndex;
	}

	public void setExPriKeyIndex(byte exPriKeyIndex) {
		this.exPriKeyIndex = exPriKeyIndex;
	}

	public void setExCertIndex(byte exCertIndex) {
		this.exCertIndex = exCertIndex;
	}

	public void setSignPubKeyIndex(byte signPubKeyIndex) {
		this.signPubKeyIndex = signPubKeyIndex;
	}

	public void setSignPriKeyIndex(byte signPriKeyIndex) {
		this.signPriKeyIndex = signPriKeyIndex;
	}

	public void setSignCertIndex(byte signCertIndex) {
		this.signCertIndex = signCertIndex;
	}

	/**
	 * The name must be at most 64 bytes or arraycopy throws; it is copied into the fixed buffer
	 * starting at offset 0.
	 */
	public void setName(byte[] name) {
		System.arraycopy(name, 0, this.name, 0, name.length);
	}

	public boolean isRsa() {
		if (algoType == ALGO_RSA) {
			return true;
		}
		return false;
	}
	
	/**
	 * Getters return signed bytes, so a stored value above 127 reads back negative, e.g. 200 reads
	 * as -56.
	 */
	public byte getIndex() {
		return index;
	}

	public byte getAlgoType() {
		return algoType;
	}

	public byte getExKeyLen() {
		return exKeyLen;
	}

	public byte getSignKeyLen() {
		return signKeyLen;
	}

	public byte getExPubKeyIndex() {
		return exPubKeyIndex;
	}

	public byte getExPriKeyIndex() {
		return exPriKeyIndex;
	}

	public byte getExCertIndex() {
		return exCertIndex;
	}

	public byte getSignPubKeyIndex() {
		return signPubKeyIndex;
	}

	public byte getSignPriKeyIndex() {
		return signPriKeyIndex;
	}

	public byte getSignCertIndex() {
		return signCertIndex;
	}

	/**
	 * Stops at the first zero byte, or takes all 64 bytes if there is none, and decodes with the
	 * platform default charset.
	 */
	public String getName() {
		int i = 0;
		for (; i < name.length; i++) {
			if (name[i] == 0) {
				break;
			}
		}
		byte[] tmp = new byte[i];
		System.arraycopy(name, 0, tmp, 0, tmp.length);
		return new String(tmp);
	}

	/**
	 * Writes the fields in the constructor's order; the result is always sizeof() bytes, because
	 * name is never replaced and stays 64 long.
	 */
	public byte[] encode() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(index);
		out.write(algoType);
		out.write(exKeyLen);
		out.write(signKeyLen);
		out.write(exPubKeyIndex);
		out.write(exPriKeyIndex);
		out.write(exCertIndex);
		out.write(signPubKeyIndex);
		out.write(signPriKeyIndex);
		out.write(signCertIndex);
		try {
			out.write(name);
		} catch (IOException e) {
		}
		return out.toByteArray();
	}

	@Override
	public String toString() {
		return "Container [index=" + index + ", algoType=" + algoType
				+ ", exKeyLen=" + exKeyLen + ", signKeyLen=" + signKeyLen
				+ ", exPubKeyIndex=" + exPubKeyIndex + ", exPriKeyIndex="
				+ exPriKeyIndex + ", exCertIndex=" + exCertIndex
				+ ", signPubKeyIndex=" + signPubKeyIndex + ", signPriKeyIndex="
				+ signPriKeyIndex + ", signCertIndex=" + signCertIndex
				+ ", name=" + getName() + "]";
	}
}
