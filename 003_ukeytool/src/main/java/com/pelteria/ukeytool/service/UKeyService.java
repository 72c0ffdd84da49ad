/*
 * Declares the key operations a backend provides: PIN change and labelling by device name, device
 * listing, and a blocking wait for device events with its cancellation.
 */
package com.pelteria.ukeytool.service;

import com.pelteria.ukeytool.bean.DeviceInfo;
import com.pelteria.ukeytool.common.exception.ServiceException;

import java.util.List;

public interface UKeyService {
	public void changePin(String devName, String appName,
			String oldPin,
			String newPin) throws ServiceException;

	public void setLabel(String devName, String label)
			throws ServiceException;

	public List<DeviceInfo> enumDevice() throws ServiceException;

	public int waitDevEvent() throws ServiceException;

	public void clearDevEvent() throws ServiceException;
}
