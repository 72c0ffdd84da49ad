/*
 * Callbacks through which device work reports back: setting a device label, device events and PIN
 * changes.
 */
package com.pelteria.ukeytool.page.adapter;

import com.pelteria.ukeytool.bean.DeviceInfo;
import com.pelteria.ukeytool.bean.TreeBean;

public interface CallBackAdapter {
	
	public void setLabel(DeviceInfo deviceInfo, String label);
	
	public void deviceEvent(int type);
	
	public void changePin(TreeBean bean, String oldPin, String newPin);

}
