/*
 * Extends a secret key spec with an integer key index. Equality needs the parent's match plus the
 * same index. toString prints the key bytes as hex when the index is 0, and an index-only label
 * otherwise.
 */
package com.pelteria.jce.provider;

import org.bouncycastle.util.encoders.Hex;

import javax.crypto.spec.SecretKeySpec;

public class ExtSecretKeySpec extends SecretKeySpec {
	private static final long serialVersionUID = 1L;
	
	private int keyIndex;
	public int getKeyIndex(){
		return this.keyIndex;
	}
	public ExtSecretKeySpec(int keyIndex,byte[] key, String algorithm) {
		super(key, algorithm);
		
		this.keyIndex = keyIndex;
	}
	@Override
	public boolean equals(Object obj) {
		if(super.equals(obj) && obj instanceof ExtSecretKeySpec && this.keyIndex == ((ExtSecretKeySpec)obj).keyIndex)
			return true;
		return false;
	}
	@Override
	public String toString() {
		// Index 0 prints the raw key as hex; any other index hides the bytes behind the label.
		return this.keyIndex == 0?new String(Hex.encode(this.getEncoded())):new StringBuilder("内部密钥[ ").append(keyIndex).append(" ]").toString();
	}
	

}
