/*
 * Singleton pool of HSMSession objects. initialize builds one session synchronously so callers can
 * proceed, then starts a thread that builds poolsize - 1 more and adds each one through release.
 * Later initialize calls do nothing. getSession blocks until a session is free and removes it, and
 * callers give it back with release. The sessions list is guarded by its own monitor for wait and
 * notify, while release and isInitialize also take the pool monitor.
 */
package com.pelteria.device.socket;

import com.pelteria.device.bean.GlobalData;
import com.pelteria.device.crypto.CryptoException;
import com.pelteria.device.socket.bean.HSMInfo;

import java.util.LinkedList;
import java.util.List;

public class HSMPool {
	private List<HSMSession> sessions = new LinkedList<HSMSession>();
	private static HSMPool pool = new HSMPool();
	private boolean initialize = false;

	private HSMPool() {
	}

	public static HSMPool getPool() {
		return pool;
	}

	public synchronized void initialize(int poolsize, List<HSMInfo> allHsm,
			int connectTimeout, int serviceTimeout) throws CryptoException {
		if (!initialize) {
			// 0: 待自动判断密码机类型
			GlobalData.CBOX_TYPE = 0;
			try {
				HSMSession session = new HSMSession(allHsm, connectTimeout,
						serviceTimeout);
				sessions.add(session);
			} catch (Exception e) {
				// The first session is tried twice. If the retry throws too, initialize stays
				// false and no filler thread starts, so a later call can try again.
				HSMSession session = new HSMSession(allHsm, connectTimeout,
						serviceTimeout);
				sessions.add(session);
			}
			initialize = true;
			try {
				new Thread(new Pool(poolsize, allHsm, connectTimeout,
						serviceTimeout)).start();
			} catch (Exception e) {
				throw new CryptoException(e.getMessage());
			}
		}
	}

	private class Pool implements Runnable {
		private int poolsize;
		private int connectTimeout;
		private int serviceTimeout;
		private List<HSMInfo> allHsm;

		public Pool(int poolsize, List<HSMInfo> allHsm, int connectTimeout,
				int serviceTimeout) {
			this.poolsize = poolsize;
			this.connectTimeout = connectTimeout;
			this.serviceTimeout = serviceTimeout;
			this.allHsm = allHsm;
		}

		@Override
		public void run() {
			// Holds the pool monitor, so release and isInitialize block until filling ends. A
			// failed session stops the fill, and the sessions made so far are kept. Each session
			// goes in through release, which wakes a caller waiting in getSession.
			synchronized (HSMPool.pool) {
				for (int i = 0; i < poolsize - 1; i++) {
					try {
						HSMSession session = new HSMSession(allHsm,
								connectTimeout, serviceTimeout);
						HSMPool.this.release(session);
					} catch (CryptoException ex) {
						throw new RuntimeException(ex);
					}
				}
			}
		}
	}

	public HSMSession getSession() {
		synchronized (sessions) {
			while (sessions.size() == 0) {
				try {
					sessions.wait();
				} catch (InterruptedException e) {
				}
			}
			// Takes from the head while release appends to the tail, so sessions are reused in
			// turn.
			return sessions.remove(0);
		}
	}

	public synchronized void release(HSMSession session) {
		synchronized (sessions) {
			sessions.add(session);
			// Notifies only when the list goes from empty to one entry, the only state in which
			// getSession waits.
			if (sessions.size() == 1)
				sessions.notifyAll();
		}
	}

	public synchronized boolean isInitialize() {
		return initialize;
	}
}
