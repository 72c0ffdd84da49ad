/*
 * Holds the release string that main writes to the log at startup.
 */
package com.pelteria.wsocket;

public class Version {
	
	public static final String VERSION = "1.0.9";
}
