package com.pelteria.ukeytool.bean;

public class ContainerBean extends TreeBean {

	private String containerName;

	public ContainerBean(String devName, String appName, String containerName) {
		super(devName, appName);
		this.containerName = containerName;
	}

	/**
	 * The tree node shows the container name.
	 */
	@Override
	public String toString() {
		return containerName;
	}
}
