/*
 * Wraps a byte array as CMS processable content without adding behaviour.
 */
package com.pelteria.cms;

import org.bouncycastle.cms.CMSProcessableByteArray;

public class CMSSignableByteArray extends CMSProcessableByteArray {

	public CMSSignableByteArray(byte[] byteArray) {
		super(byteArray);
	}
}
