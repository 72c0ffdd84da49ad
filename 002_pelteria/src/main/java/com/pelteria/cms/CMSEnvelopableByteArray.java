/*
 * Wraps a byte array as CMS processable content, adding nothing to the library base class.
 */
package com.pelteria.cms;

import org.bouncycastle.cms.CMSProcessableByteArray;

public class CMSEnvelopableByteArray
extends CMSProcessableByteArray
{
	public CMSEnvelopableByteArray(byte[] bytes) {
		super(bytes);
	}
}
