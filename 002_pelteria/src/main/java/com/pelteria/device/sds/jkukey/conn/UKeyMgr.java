/*
 * Process-wide singleton that picks its transport once: JUKeyConn if the first getInstance
 * argument is null, MSCUKeyConn otherwise. Later calls return that same instance whatever they
 * pass.
 */
package com.pelteria.device.sds.jkukey.conn;

import java.util.List;

public class UKeyMgr {
	private UKeyConn conn;
	private static volatile UKeyMgr MRG;

	private UKeyMgr(Object dev) {
		if (dev == null) {
			conn = new JUKeyConn();
		} else {
			conn = new MSCUKeyConn();
		}
	}

	public static UKeyMgr getInstance(Object dev) {
		if (MRG == null) {
			synchronized (UKeyMgr.class) {
				if (MRG == null) {
					MRG = new UKeyMgr(dev);
				}
			}
		}
		return MRG;
	}

	public List<UKeyConn> enumToken(Object object) {
		return this.conn.enumToken(object);
	}

	/**
	 * Opening and closing act on the handle given, not on the chosen transport.
	 */
	public boolean openToken(UKeyConn handle) {
		return handle.openToken();
	}

	public boolean closeToken(UKeyConn handle) {
		return handle.closeToken();
	}
}
