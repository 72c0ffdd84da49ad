/*
 * Holds the fields of one command APDU (class, instruction, P1, P2, Lc, data, Le) behind chained
 * setters. setData keeps Lc in step with the data length, while setRecData stores received bytes
 * without touching Lc.
 */
package com.pelteria.device.sds.jkukey;

public class Apdu {
	private byte cls = (byte) 0x00;
	private byte ins = (byte) 0x00;
	private byte p1 = (byte) 0x00;
	private byte p2 = (byte) 0x00;
	private byte lc = (byte) 0x00;
	private byte[] data;
	private byte le = (byte) 0x00;

	public Apdu() {
		this.data = null;
	}

	public byte getCls() {
		return this.cls;
	}

	/**
	 * Each int setter keeps only the low byte of its argument, so 0x1A4 is stored as 0xA4.
	 */
	public Apdu setCls(int cls) {
		this.cls = (byte) cls;
		return this;
	}

	public byte getIns() {
		return this.ins;
	}

	public Apdu setIns(int ins) {
		this.ins = (byte) ins;
		return this;
	}

	public byte getP1() {
		return this.p1;
	}

	public Apdu setP1(int p1) {
		this.p1 = (byte) p1;
		return this;
	}

	public byte getP2() {
		return this.p2;
	}

	public Apdu setP2(int p2) {
		this.p2 = (byte) p2;
		return this;
	}

	public byte getLc() {
		return this.lc;
	}

	public byte getLe() {
		return this.le;
	}

	public Apdu setLe(int le) {
		this.le = (byte) le;
		return this;
	}

	public byte[] getData() {
		return this.data;
	}
	
	public void setRecData(byte[] recData){
		data = recData;
	}

	/**
	 * Lc is one byte, so a 300-byte array gives Lc 44 (300 mod 256), and null data gives Lc 0.
	 */
	public Apdu setData(byte[] data) {
		if (data == null) {
			this.lc = 0;
		} else {
			this.lc = (byte) data.length;
		}

		this.data = data;

		return this;
	}
}
