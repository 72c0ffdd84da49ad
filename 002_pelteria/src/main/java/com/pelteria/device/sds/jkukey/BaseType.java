/*
 * Collects integer constants used by the key code: three select modes, limits for device names,
 * PINs, containers and a timeout, two key algorithm codes and two PIN kinds.
 */
package com.pelteria.device.sds.jkukey;

public class BaseType {
	public static final int UK_SELECT_FID = 0;
	public static final int UK_SELECT_AID = 1;
	public static final int UK_SELECT_PAR = 2;
	
	public static final int MAX_DEVNAME_LEN = 64;
	
	public static final int MAX_PIN_LEN = 16;
	public static final int MIN_PIN_LEN = 6;
	
	public static final int MAX_CONTAINER_NUM = 4;
	
	public static final int MAX_TIMEOUT = 60;
	
	public static final int UK_ALG_RSA = 1;
	public static final int UK_ALG_SM2 = 14;
	
	public static final int USER_PIN = 1;
	public static final int ADMIN_PIN = 2;
}
