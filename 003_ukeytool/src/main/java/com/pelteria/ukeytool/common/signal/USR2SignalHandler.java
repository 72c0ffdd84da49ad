/*
 * Signal handler that shows the given Main window when it receives a signal.
 */
package com.pelteria.ukeytool.common.signal;

import com.pelteria.ukeytool.Main;

import sun.misc.Signal;
import sun.misc.SignalHandler;

public class USR2SignalHandler implements SignalHandler {
	private Main content;

	public USR2SignalHandler(Main content) {
		this.content = content;
	}

	@Override
	public void handle(Signal sig) {
		// Makes the window visible again after it was hidden to the tray.
		this.content.setVisible(true);

	}
}
