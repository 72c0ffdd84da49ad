/*
 * Holds a symmetric key either as raw key bytes or as a device key index; isExterKey tells which
 * constructor was used.
 */
package com.pelteria.crypto;

/**
 * 对称密钥: 外部密钥值, 或设备内部密钥索引
 */
public class ExtSymmKey {

	private byte[] keySpec;
	private int keyIndex;

	public ExtSymmKey(byte[] key) {
		this.keySpec = key;
	}

	public ExtSymmKey(int keyIndex) {
		this.keyIndex = keyIndex;
	}

	/**
	 * True only when key bytes were given. The index constructor leaves keySpec null, and passing
	 * a null array also yields false with index 0.
	 */
	public boolean isExterKey() {
		return this.keySpec != null;
	}

	public byte[] getKeySpec() {
		return this.keySpec;
	}

	public int getKeyIndex() {
		return this.keyIndex;
	}
}
