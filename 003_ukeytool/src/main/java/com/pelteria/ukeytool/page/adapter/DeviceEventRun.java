/*
 * Loops on its own thread, blocking for each device event and passing its type to the callback,
 * until closeEvent stops the loop; a ServiceException is ignored and the wait restarts.
 */
package com.pelteria.ukeytool.page.adapter;

import com.pelteria.ukeytool.Main;
import com.pelteria.ukeytool.common.exception.ServiceException;

public class DeviceEventRun implements Runnable {
	
	private CallBackAdapter callBack;
	
	/**
	 * Volatile, so the loop thread sees the false that closeEvent writes.
	 */
	private volatile boolean isrun;
	
	public DeviceEventRun(CallBackAdapter callBack) {
		this.callBack = callBack;
		this.isrun = true;
	}

	@Override
	public void run() {
		int type = 0;
		while(isrun){
			try {
				type = Main.INSTANSE.waitDevEvent();
				callBack.deviceEvent(type);
			} catch (ServiceException e) {
			}
		}

	}

	public void closeEvent() {
		isrun = false;
		Main.INSTANSE.clearDevEvent();
	}

}
