/*
 * Drives a USB key through the native SKF calls of JNIService, whose library is loaded at
 * construction. Each public operation connects to a device by name, works through application and
 * container handles, then disconnects, turning nonzero native return codes into logged
 * ServiceExceptions. Lists and certificates are read in two calls: a null buffer first to learn
 * the size, then a buffer of that size, split on NUL separators. Handle holders are Integer or
 * Long, chosen from the pointer width the constructor reads.
 */
package com.pelteria.ukeytool.service.skf;

import com.pelteria.ukeytool.Main;
import com.pelteria.ukeytool.bean.AppInfo;
import com.pelteria.ukeytool.bean.CertItem;
import com.pelteria.ukeytool.bean.Container;
import com.pelteria.ukeytool.bean.DeviceInfo;
import com.pelteria.ukeytool.common.exception.ServiceException;
import com.pelteria.ukeytool.common.util.CertUtils;
import com.pelteria.ukeytool.common.util.DataUtil;
import com.pelteria.ukeytool.common.util.StrUtils;
import com.pelteria.ukeytool.service.JNIService;
import com.pelteria.ukeytool.service.UKeyService;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;

import org.apache.log4j.Logger;

public class SKFUkeyService implements UKeyService {
	private static final Logger logger = Logger.getLogger(SKFUkeyService.class);

	/**
	 * Native bridge shared by all instances; each construction reloads the library and replaces
	 * it.
	 */
	private static JNIService INSTANCE;

	/**
	 * Device-name buffer for the native event wait, reused by every waitDevEvent call on this
	 * instance.
	 */
	private byte[] cache = new byte[1024];

	private static int osbit;

	/**
	 * Any failure to load the library or read its pointer width shows an error dialog and ends the
	 * process with status 0, so a constructed service always has its native bridge.
	 */
	public SKFUkeyService(String libFile) {
		try {
			System.load(libFile);
			INSTANCE = new JNIService();
			osbit = INSTANCE.getPointerBit();
		} catch (Throwable e) {
			logger.error("加载动态库失败", e);
			JOptionPane.showMessageDialog(null, "驱动加载失败", "错误",
					JOptionPane.ERROR_MESSAGE);
			System.exit(0);
		}
	}

	/**
	 * Once connected, the device is disconnected in the finally block whether the PIN change
	 * succeeds or throws.
	 */
	public void changePin(String devName, String appName, String oldPin,
			String newPin) throws ServiceException {
		if (StrUtils.isBlank(devName))
			throw new ServiceException("设备路径不能为空");
		if (StrUtils.isBlank(oldPin))
			throw new ServiceException("旧口令不能为空");
		if (StrUtils.isBlank(newPin)) {
			throw new ServiceException("新口令不能为空");
		}
		Number devHandler = getHandler();
		openDev(devName, devHandler);
		try {
			// appName arrives in the "应用:NAME" form built by enumAppInfos; the text after the
			// colon is the application name on the device.
			Number phApplica = openApplication(devHandler,
					appName.split(":")[1].trim());
			Integer retryCount = new Integer(0);
			int ret = INSTANCE.SKF_ChangePIN(phApplica, JNIService.USER_TYPE, oldPin,
					newPin, retryCount);
			// Closed before the result is checked, so a failed change still releases the
			// application.
			closeHander(phApplica, null);

			// For one specific return code the reported retry count picks the message: nonzero
			// gives the attempts left, zero means the key is locked; other codes are shown in hex.
			if (ret != 0)
				if ((ret == 167772161) && (retryCount.intValue() != 0)) {
					logger.error("修改口令失败,剩余次数:" + retryCount.intValue());
					throw new ServiceException("修改口令失败,剩余次数:"
							+ retryCount.intValue());
				} else if ((ret == 167772161)
						&& (retryCount.intValue() == 0)) {
					logger.error("修改口令失败:该Ukey已锁定,请联系管理人员。");
					throw new ServiceException("修改口令失败:该Ukey已锁定,请联系管理人员。");
				} else {
					logger.error("修改口令失败:" + Integer.toHexString(ret) + ",剩余次数:"
							+ retryCount.intValue());
					throw new ServiceException("修改口令失败:0x"
							+ Integer.toHexString(ret) + ",剩余次数:"
							+ retryCount.intValue());
				}
		} finally {
			disConnectDev(devHandler);
		}
	}

	public void setLabel(String devName, String label) throws ServiceException {
		if (StrUtils.isBlank(devName))
			throw new ServiceException("设备路径不能为空");
		if (StrUtils.isBlank(label)) {
			throw new ServiceException("标签不能为空");
		}
		// Counts bytes in the platform charset to fit the 32-byte label field read in enumDevice;
		// under UTF-8, eleven CJK characters take 33 bytes and are rejected.
		if (label.getBytes().length > 32) {
			throw new ServiceException("标签长度超过限制(>32)");
		}
		Number devHandler = getHandler();
		openDev(devName, devHandler);
		int ret = INSTANCE.SKF_SetLabel(devHandler, label);
		// Disconnecting before the result check releases the device even when the write fails.
		disConnectDev(devHandler);
		if (ret != 0) {
			logger.error("设置标签失败:" + Integer.toHexString(ret));
			throw new ServiceException("设置标签失败:0x"
					+ Integer.toHexString(ret));
		}
	}

	/**
	 * A fresh zero holder per handle, passed as the out parameter of the connect and open calls:
	 * Integer when the library reported 4-byte pointers, Long otherwise.
	 */
	private Number getHandler() {
		if (osbit == 4) {
			return new Integer(0);
		}
		return new Long(0L);
	}

	private void openDev(String devName, Number phDev)
			throws ServiceException {
		int ret = INSTANCE.SKF_ConnectDev(devName, phDev);
		if (ret != 0) {
			logger.error("打开设备失败:" + Integer.toHexString(ret));
			throw new ServiceException("打开设备失败:0x"
					+ Integer.toHexString(ret));
		}
	}

	private void disConnectDev(Number phDev)
			throws ServiceException {
		int ret = INSTANCE.SKF_DisConnectDev(phDev);
		if (ret != 0) {
			logger.error("打开设备失败:" + Integer.toHexString(ret));
			throw new ServiceException("打开设备失败:0x"
					+ Integer.toHexString(ret));
		}
	}

	/**
	 * Closes the container before the application, skips null handles and ignores the native
	 * return codes.
	 */
	private void closeHander(Number phApp, Number phContainer)
			throws ServiceException {
		if (phContainer != null) {
			INSTANCE.SKF_CloseContainer(phContainer);
		}
		if (phApp != null)
			INSTANCE.SKF_CloseApplication(phApp);
	}

	/**
	 * When applica is null, the first application the device lists is opened; the returned handle
	 * must be released through closeHander.
	 */
	private Number openApplication(Number phDev, String applica)
			throws ServiceException {
		int ret = 0;
		if (applica == null) {
			Integer pulSize = new Integer(0);
			ret = INSTANCE.SKF_EnumApplication(phDev, null, pulSize);
			if (ret != 0) {
				logger.error("枚举应用失败:" + Integer.toHexString(ret));
				throw new ServiceException("枚举应用失败:0x"
						+ Integer.toHexString(ret));
			}
			byte[] cache = new byte[pulSize.intValue()];
			INSTANCE.SKF_EnumApplication(
					phDev, cache, pulSize);

			// String.split drops trailing empty entries, so A\0B\0\0 gives [A, B] and a buffer of
			// only NULs gives an empty array.
			String applicaList[] = new String(cache).split("\\\0");
			if (applicaList.length == 0) {
				throw new ServiceException("无应用");
			}
			applica = applicaList[0];
		}

		Number phApplication = getHandler();
		ret = INSTANCE.SKF_OpenApplication(phDev, applica,
				phApplication);

		if (ret != 0) {
			logger.error("打开应用失败:" + Integer.toHexString(ret));
			throw new ServiceException("打开应用失败:"
					+ Integer.toHexString(ret));
		}
		return phApplication;
	}

	/**
	 * Builds one AppInfo per application, holding only containers that yielded a certificate;
	 * applications that fail to open or to list containers are skipped, and Main.isFilterEmpty
	 * decides whether applications left without containers are kept.
	 */
	private List<AppInfo> enumAppInfos(Number phDev)
			throws ServiceException {
		int ret = 0;
		Integer pulSize = new Integer(0);
		ret = INSTANCE.SKF_EnumApplication(phDev, null, pulSize);
		if (ret != 0) {
			logger.error("枚举应用失败:" + Integer.toHexString(ret));
			throw new ServiceException("枚举应用失败:0x"
					+ Integer.toHexString(ret));
		}
		byte[] cache = new byte[pulSize.intValue()];
		INSTANCE.SKF_EnumApplication(phDev, cache,
				pulSize);

		String applicaList[] = new String(cache).split("\\\0");
		if (applicaList.length == 0) {
			return new ArrayList<>();
		}

		logger.debug("应用个数：" + applicaList.length);
		logger.debug("应用名称:" + new String(cache).trim());

		List<AppInfo> result = new ArrayList<>();

		for (String applica : applicaList) {
			AppInfo appInfo = new AppInfo();
			appInfo.setAppName("应用:" + applica);

			Number phApplication = null;
			try {
				phApplication = openApplication(phDev, applica);
			} catch (ServiceException e) {

				continue;
			}

			ret = INSTANCE.SKF_EnumContainer(phApplication, null, pulSize);

			if (ret != 0) {
				closeHander(phApplication, null);
				logger.error("枚举容器失败:" + Integer.toHexString(ret));
			} else {
				cache = new byte[pulSize.intValue()];
				INSTANCE.SKF_EnumContainer(phApplication, cache,
						pulSize);
				String containList[] = new String(cache).split("\\\0");
				if (containList.length == 0) {
					closeHander(phApplication, null);

					if (Main.isFilterEmpty) {
						logger.warn("应用(" + applica + ")没有容器");
					} else
						result.add(appInfo);
				} else {
					for (String contain : containList) {
						logger.debug("容器：" + contain);
						Container container = new Container();
						container.setContainerName("容器:" + contain);

						Number phContainer = getHandler();

						ret = INSTANCE.SKF_OpenContainer(
								phApplication, contain, phContainer);

						if (ret != 0) {
							logger.error("打开容器失败:" + Integer.toHexString(ret));
						} else {
							X509Certificate xcert = null;
							Integer pulCertLen = new Integer(0);
							// TRUE reads the signature certificate; FALSE below reads the
							// encryption certificate.
							ret = INSTANCE.SKF_ExportCertificate(
									phContainer, JNIService.TRUE, null, pulCertLen);
							if (ret != 0) {
								logger.warn("导出容器(" + contain + ")签名证书失败:"
										+ Integer.toHexString(ret));
							} else {
								// Reads exactly the reported length; a parse failure is only
								// logged, leaving the container without that certificate.
								cache = new byte[pulCertLen.intValue()];
								INSTANCE.SKF_ExportCertificate(
										phContainer, JNIService.TRUE, cache, pulCertLen);
								try {
									xcert = CertUtils.builder(cache);
									container.getCertList().add(
											new CertItem(xcert));
								} catch (Exception e) {
									logger.error("构造证书对象失败", e);
								}
							}
							ret = INSTANCE.SKF_ExportCertificate(
									phContainer, JNIService.FALSE, null, pulCertLen);
							if (ret != 0) {
								logger.warn("导出容器(" + contain + ")加密证书失败:"
										+ Integer.toHexString(ret));
							} else {
								cache = new byte[pulCertLen.intValue()];
								INSTANCE.SKF_ExportCertificate(
										phContainer, JNIService.FALSE, cache, pulCertLen);
								try {
									X509Certificate xcert2 = CertUtils
											.builder(cache);
									// The encryption certificate is added only when no signature
									// certificate was parsed or the two differ, so one certificate
									// serving both roles is listed once.
									if ((xcert == null)
											|| (!xcert.equals(xcert2)))
										container.getCertList().add(
												new CertItem(xcert2));
								} catch (Exception e) {
									logger.error("构造证书对象失败", e);
								}
							}
							closeHander(null, phContainer);

							if (container.getCertList().size() == 0) {
								logger.warn("应用(" + applica + ")中容器("
										+ contain + ")为空容器");
							} else {
								appInfo.getContainerList().add(container);
							}
						}
					}
					closeHander(phApplication, null);
					if (Main.isFilterEmpty) {
						if (appInfo.getContainerList().size() != 0)
							result.add(appInfo);
					} else
						result.add(appInfo);
				}
			}
		}
		return result;
	}

	/**
	 * Returns null rather than an empty list when no device name is reported; otherwise each
	 * device gets a version string, label, serial and application tree.
	 */
	public List<DeviceInfo> enumDevice() throws ServiceException {
		int ret = 0;
		Integer pulSize = new Integer(0);
		ret = INSTANCE.SKF_EnumDev(true, null, pulSize);
		if (ret != 0) {
			logger.error("枚举设备失败:" + Integer.toHexString(ret));
			throw new ServiceException("枚举设备失败:0x"
					+ Integer.toHexString(ret));
		}
		logger.debug("枚举设备成功，设备路径长度：" + pulSize.intValue());
		// Two or fewer bytes hold no device name; the check repeats because the second call writes
		// pulSize again.
		if (pulSize.intValue() <= 2) {
			return null;
		}
		byte[] cache = new byte[pulSize.intValue()];
		INSTANCE.SKF_EnumDev(true, cache, pulSize);
		if (pulSize.intValue() <= 2) {
			return null;
		}
		logger.debug("枚举设备(" + pulSize.intValue() + ")：" + new String(cache).trim());
		String devList[] = new String(cache).split("\\\0");
		if (devList.length == 0) {
			return null;
		}

		List<DeviceInfo> result = new ArrayList<>();
		for (String devName : devList) {
			DeviceInfo deviceInfo = new DeviceInfo();
			deviceInfo.setDevName(devName);

			Number devHandler = getHandler();

			// A device that fails to connect throws, abandoning the devices already gathered.
			openDev(devName, devHandler);

			byte[] cmd = DataUtil.hexStr2Bytes("B062000004");
			byte[] pbData = new byte[4];
			Integer pbDataLen = new Integer(0);
			ret = INSTANCE.SKF_Transmit(devHandler, cmd, 5, pbData, pbDataLen);

			if (ret == 0) {
				StringBuffer sb = new StringBuffer();
				// Masking makes negative bytes positive, so 0x01, 0x0A, 0xFF, 0x00 become "01 0a
				// ff 00" once the trailing space is removed.
				for (int v : pbData) {
					v &= 255;
					String hv = Integer.toHexString(v);
					if (hv.length() < 2) {
						sb.append(0);
					}
					sb.append(hv);
					sb.append(" ");
				}
				sb.deleteCharAt(sb.length() - 1);
				deviceInfo.setCosVersion(sb.toString());
			}
			byte[] devInfo = new byte[1024];
			ret = INSTANCE.SKF_GetDevInfo(devHandler, devInfo);

			// A device whose information block cannot be read is disconnected and left out of the
			// result.
			if (ret != 0) {
				disConnectDev(devHandler);
				logger.error("获取Key序列号失败:" + Integer.toHexString(ret));
			} else {
				// DEVINFO: label 32 bytes at offset 130, serial 32 bytes at 162, in the platform
				// charset, without the NUL padding (the label dialog edits and re-checks it).
				deviceInfo.setLabel(new String(devInfo, 130, 32).trim());

				deviceInfo.setKeySerial(new String(devInfo, 162, 32).trim());

				// The device is added only after its application tree is built, and is
				// disconnected either way.
				try {
					deviceInfo.setAppLists(enumAppInfos(devHandler));
					result.add(deviceInfo);
				} finally {
					disConnectDev(devHandler);
				}
			}
		}

		return result;
	}

	/**
	 * Returns the event code from the blocking native wait; on failure it sleeps one second,
	 * ignoring interrupts, before throwing, so a caller retrying at once makes at most one attempt
	 * per second.
	 */
	public int waitDevEvent() throws ServiceException {
		Integer cacheLen = new Integer(this.cache.length);
		Integer pulEvent = new Integer(0);
		int ret = INSTANCE.SKF_WaitForDevEvent(this.cache, cacheLen,
				pulEvent);
		if (ret != 0) {
			try {
				Thread.sleep(1000L);
			} catch (InterruptedException e) {
			}
			logger.error("监听设备插入失败:" + Integer.toHexString(ret));
			throw new ServiceException("监听设备插入失败:0x"
					+ Integer.toHexString(ret));
		}
		return pulEvent.intValue();
	}

	/**
	 * Cancels a pending event wait, with the same one-second delay before the exception on
	 * failure.
	 */
	public void clearDevEvent() throws ServiceException {
		int ret = INSTANCE.SKF_CancelWaitForDevEvent();
		if (ret != 0) {
			try {
				Thread.sleep(1000L);
			} catch (InterruptedException e) {
			}
			logger.error("取消监听事件失败:" + Integer.toHexString(ret));
			throw new ServiceException("取消监听事件失败:0x"
					+ Integer.toHexString(ret));
		}
	}
}
