/*
 * Bundles one party's inputs for an SM2 key exchange into a single CipherParameters argument.
 * These are the wanted key length, whether this side is the sender, its static and ephemeral
 * private keys, and the peer's ephemeral public key.
 */
package com.pelteria.crypto.params;

import org.bouncycastle.crypto.CipherParameters;

public class SM2DHEPrivateParameters
	implements CipherParameters
{
	private int keyLength;
	private boolean isSender;
	private SM2PrivateKeyParameters staticPrivateKey;
	private SM2PrivateKeyParameters ephemeralPrivateKey;
	private SM2PublicKeyParameters peerEphemeralPublicKey;

	/**
	 * Stores the references as given, with no null or range checks. There are no setters, so the
	 * references stay fixed after construction.
	 */
	public SM2DHEPrivateParameters(int keyLength, boolean isSender,
			SM2PrivateKeyParameters staticPrivateKey,
			SM2PrivateKeyParameters ephemeralPrivateKey,
			SM2PublicKeyParameters peerEphemeralPublicKey)
	{
		this.isSender = isSender;
		this.keyLength = keyLength;
		this.staticPrivateKey = staticPrivateKey;
		this.ephemeralPrivateKey = ephemeralPrivateKey;
		this.peerEphemeralPublicKey = peerEphemeralPublicKey;
	}

	public int getKeyLength() {
		return this.keyLength;
	}

	public boolean isSender() {
		return this.isSender;
	}

	public SM2PrivateKeyParameters getStaticPrivateKey() {
		return this.staticPrivateKey;
	}

	public SM2PrivateKeyParameters getEphemeralPrivateKey() {
		return this.ephemeralPrivateKey;
	}

	public SM2PublicKeyParameters getPeerEphemeralPublicKey() {
		return this.peerEphemeralPublicKey;
	}
}
