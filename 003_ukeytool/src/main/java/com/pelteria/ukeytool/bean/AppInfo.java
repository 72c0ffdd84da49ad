/*
 * Holds one application's name and its containers, starting with an empty, mutable list.
 */
package com.pelteria.ukeytool.bean;

import java.util.ArrayList;
import java.util.List;

public class AppInfo {
	private String appName;
	private List<Container> containerList = new ArrayList<>();
	
	public String getAppName() {
		return appName;
	}
	public List<Container> getContainerList() {
		return containerList;
	}
	public void setAppName(String appName) {
		this.appName = appName;
	}
	public void setContainerList(List<Container> containerList) {
		// Replaces the list reference as given; a null here makes getContainerList return null.
		this.containerList = containerList;
	}
}
