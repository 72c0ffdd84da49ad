/*
 * Holds one key container's name and its certificates, starting with an empty, mutable list.
 */
package com.pelteria.ukeytool.bean;

import java.util.ArrayList;
import java.util.List;

public class Container {
	private String containerName;
	private List<CertItem> certList = new ArrayList<>();

	public String getContainerName() {
		return containerName;
	}

	public List<CertItem> getCertList() {
		return certList;
	}

	public void setContainerName(String containerName) {
		this.containerName = containerName;
	}

	public void setCertList(List<CertItem> certList) {
		// The given list becomes the container's list itself.
		this.certList = certList;
	}

}
