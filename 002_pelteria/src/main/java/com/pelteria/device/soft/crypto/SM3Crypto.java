/*
 * Computes SM3 digests, throwing ParameterException on bad arguments before any hashing: a plain
 * digest, a digest that first gives the engine a 64-byte public key and an ID, and the getza value
 * from that key and ID alone. Each call builds its own SM3 engine, so calls share no state.
 */
package com.pelteria.device.soft.crypto;

import com.pelteria.device.soft.sm3.SM3;

public class SM3Crypto {
	public byte[] doSm3WithID(byte[] pubkey, byte[] id, byte[] data) throws ParameterException
	{
		if(pubkey == null)
		{
			throw new ParameterException("公钥参数[null]");
		}
		if(pubkey.length != 64)
		{
			throw new ParameterException("公钥长度[ "+pubkey.length+" ]");
		}
		if(id == null)
		{
			throw new ParameterException("ID参数[null]");
		}
		if(data == null)
		{
			throw new ParameterException("数据参数[null]");
		}
		// The 64-byte key is split into two 32-byte halves: bytes 0..31 become x and bytes 32..63
		// become y.
		byte[] x = new byte[32];
		byte[] y = new byte[32];
		System.arraycopy(pubkey, 0, x, 0, 32);
		System.arraycopy(pubkey, 32, y, 0, 32);
		SM3 engine = new SM3();
		// initWithId runs before update, so the engine has x, y and id before any data reaches it.
		engine.initWithId(x, y, id);
		engine.update(data, 0, data.length);
		byte[] hash = new byte[32];
		engine.doFinal(hash, 0);
		return hash;
	}

	public byte[] doSm3(byte[] data) throws ParameterException
	{
		if(data == null)
		{
			throw new ParameterException("数据参数[null]");
		}
		SM3 engine = new SM3();
		engine.update(data, 0, data.length);
		// doFinal writes the 32-byte SM3 digest at offset 0, so this buffer must hold 32 bytes.
		byte[] hash = new byte[32];
		engine.doFinal(hash, 0);
		return hash;
	}
	
	public byte[] doZa(byte[] pubkey, byte[] id) throws ParameterException
	{
		if(pubkey == null)
		{
			throw new ParameterException("公钥参数[null]");
		}
		if(pubkey.length != 64)
		{
			throw new ParameterException("公钥长度[ "+pubkey.length+" ]");
		}
		if(id == null)
		{
			throw new ParameterException("ID参数[null]");
		}
		// The same split as in doSm3WithID, so both methods read the key's coordinates in the same
		// order.
		byte[] x = new byte[32];
		byte[] y = new byte[32];
		System.arraycopy(pubkey, 0, x, 0, 32);
		System.arraycopy(pubkey, 32, y, 0, 32);
		SM3 engine = new SM3();
		return engine.getza(x, y, id);
	}
}
