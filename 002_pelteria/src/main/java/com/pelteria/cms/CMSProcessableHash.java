/*
 * Wraps a hash value as CMS processable byte-array content without adding behaviour.
 */
package com.pelteria.cms;

import org.bouncycastle.cms.CMSProcessableByteArray;

public class CMSProcessableHash
extends CMSProcessableByteArray
{
	public CMSProcessableHash(byte[] hash) {
		super(hash);
	}
}
