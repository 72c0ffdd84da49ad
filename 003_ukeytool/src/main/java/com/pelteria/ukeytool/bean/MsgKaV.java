package com.pelteria.ukeytool.bean;

/**
 * One row of the certificate table: field name and value.
 */
public class MsgKaV {
	private String key;
	private String val;

	public MsgKaV(String key, String val) {
		this.key = key;
		this.val = val;
	}

	public String getKey() {
		return key;
	}

	public String getVal() {
		return val;
	}
}
