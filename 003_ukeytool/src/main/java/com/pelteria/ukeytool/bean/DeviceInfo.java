/*
 * Describes one key device: its label, device name, COS version, serial number and applications.
 */
package com.pelteria.ukeytool.bean;

import java.util.List;

public class DeviceInfo {
	private String label;
	private String devName;
	private String cosVersion;
	private String keySerial;
	/**
	 * Unlike the other beans, this list starts as null until setAppLists is called.
	 */
	private List<AppInfo> appLists;
	
	public String getKeySerial() {
		return keySerial;
	}

	public void setKeySerial(String keySerial) {
		this.keySerial = keySerial;
	}

	public String getCosVersion() {
		return cosVersion;
	}

	public void setCosVersion(String cosVersion) {
		this.cosVersion = cosVersion;
	}

	public String getLabel() {
		return label;
	}

	public String getDevName() {
		return devName;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public void setDevName(String devName) {
		this.devName = devName;
	}

	public List<AppInfo> getAppLists() {
		return appLists;
	}

	public void setAppLists(List<AppInfo> appLists) {
		this.appLists = appLists;
	}

	@Override
	public String toString() {
		// The label is what lists and trees show for the device, so a null label shows as "null".
		return label;
	}

}
