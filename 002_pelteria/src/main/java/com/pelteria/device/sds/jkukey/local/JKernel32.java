/*
 * JNA binding to kernel32 that exposes only GetLastError, the last native error code.
 */
package com.pelteria.device.sds.jkukey.local;

import com.sun.jna.Library;
import com.sun.jna.Native;

public interface JKernel32 extends Library {

	public static JKernel32 INSTANCE = (JKernel32) Native.loadLibrary("kernel32",JKernel32.class);

	public int GetLastError();

}
