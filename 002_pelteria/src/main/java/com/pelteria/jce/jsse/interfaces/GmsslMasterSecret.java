package com.pelteria.jce.jsse.interfaces;

import javax.crypto.SecretKey;

public interface GmsslMasterSecret extends SecretKey {

	long serialVersionUID = -461748105810469773L;

	/**
	 * Returns the major version number of the TLS protocol version that this master secret is associated with.
	 * 
	 * @return the major version number of the TLS protocol version that this master secret is associated with.
	 */
	int getMajorVersion();

	/**
	 * Returns the minor version number of the TLS protocol version that this master secret is associated with.
	 * 
	 * @return the minor version number of the TLS protocol version that this master secret is associated with.
	 */
	int getMinorVersion();

}
