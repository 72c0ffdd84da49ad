/*
 * Holds the inputs for an SM2DHE key agreement: a sender flag, a key length, the caller's static
 * and ephemeral private keys, and the peer's ephemeral public key. It implements both KeySpec and
 * Key, so one object can be passed wherever a Key is expected. getAlgorithm reports SM2DHE, while
 * the format and encoding are null.
 */
package com.pelteria.jce.spec;

import com.pelteria.jce.provider.JCESM2PrivateKey;
import com.pelteria.jce.provider.JCESM2PublicKey;

import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.KeySpec;

public class SM2DHEAgreemmeetKeySpec implements KeySpec,Key {

	private static final long serialVersionUID = 1L;

	private boolean isSender;
	
	
	private PrivateKey ephemeralPrivateKey;
	private PrivateKey staticPrivateKey;
	
	private PublicKey peerEphemeralPublicKey;
	
	private int keyLength;
	
	public SM2DHEAgreemmeetKeySpec( boolean isSender,int keyLength
			, PrivateKey staticPrivateKey
			, PrivateKey ephemeralPrivateKey
			, PublicKey peerEphemeralPublicKey
	) {
		
		this.isSender = isSender;
		this.keyLength = keyLength; 
		this.staticPrivateKey = staticPrivateKey;
		this.ephemeralPrivateKey = ephemeralPrivateKey;
		this.peerEphemeralPublicKey = peerEphemeralPublicKey;
		
	}
	
	/**
	 * Each getter casts to the JCE SM2 key class. A key of any other type is accepted by the
	 * constructor but raises ClassCastException here.
	 */
	public JCESM2PrivateKey getStaticPrivateKey() {
		return (JCESM2PrivateKey)staticPrivateKey;
				
	}
	public JCESM2PrivateKey getEphemeralPrivateKey() {
		return (JCESM2PrivateKey)ephemeralPrivateKey;
				
	}
	public JCESM2PublicKey getPeerEphemeralPublicKey() {
		return (JCESM2PublicKey)peerEphemeralPublicKey;
				
	}
	
	
	public boolean isSender() {
		return isSender;
	}

	public int getKeyLength() {
		return keyLength;
	}

	@Override
	public String getAlgorithm() {
		return "SM2DHE";
	}

	@Override
	public String getFormat() {
		return null;
	}

	@Override
	public byte[] getEncoded() {
		return null;
	}
	

}
