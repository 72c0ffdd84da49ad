/*
 * Tree node for an application on a device, labelled by its application name.
 */
package com.pelteria.ukeytool.bean;

public class AppBean extends TreeBean {

	public AppBean(String devName,String appName) {
		super(devName,appName);
	}

	@Override
	public String toString() {
		return appName;
	}
}
