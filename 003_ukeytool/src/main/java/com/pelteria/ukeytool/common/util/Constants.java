/*
 * Holds the tool's version string.
 */
package com.pelteria.ukeytool.common.util;

public class Constants {
	public static final String version = "v1.0.0";
}
