package com.pelteria.cms;

/**
 * Adds nothing to its parent; the hash bytes pass through unchanged.
 */
public class CMSProcessableHash
extends CMSProcessableByteArray
{
	public CMSProcessableHash(byte[] hash) {
		super(hash);
	}
}
