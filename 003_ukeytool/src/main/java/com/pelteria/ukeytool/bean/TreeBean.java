package com.pelteria.ukeytool.bean;

/**
 * A tree node below a device: the device and application it belongs to.
 */
public class TreeBean {

	protected String devName;

	protected String appName;

	public TreeBean(String devName, String appName) {
		this.devName = devName;
		this.appName = appName;
	}

	public String getDevName() {
		return devName;
	}

	public String getAppName() {
		return appName;
	}
}
