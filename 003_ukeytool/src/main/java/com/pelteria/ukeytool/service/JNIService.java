package com.pelteria.ukeytool.service;

/**
 * Native bindings; the library must be loaded with System.load before the first call. Nonzero
 * returns are error codes.
 */
public class JNIService {
	/**
	 * PIN types for ulPINType.
	 */
	public static final int ADMIN_TYPE = 0;

	public static final int USER_TYPE = 1;

	public static final int TRUE = 1;

	public static final int FALSE = 0;

	/**
	 * Returns 4 when handles must be Integer; any other value means Long handles.
	 */
	public native int getPointerBit();

	/**
	 * Integer and Number out-parameters are filled in place; callers read the same object after
	 * the call.
	 */
	public native int SKF_Transmit(/* __in */Number phDev,
			/* __in */byte[] commandBytes, /* __in */int commandLen,
			/* __out */byte[] pbData, /* __out */Integer retLen);

	public native int SKF_WaitForDevEvent(/* __out */byte[] szDevName,
			/* __inout */Integer pulDevNameLen,
			/* __out */Integer pulEvent);

	public native int SKF_CancelWaitForDevEvent();

	/**
	 * Call with a null buffer to get the size, then again with a buffer of that size.
	 */
	public native int SKF_EnumDev(/* __in */boolean bPresent,
			/* __out */byte[] szNameList, /* __inout */Integer pulSize);

	public native int SKF_ConnectDev(/* __in */String szName,
			/* __out */Number phdev);

	public native int SKF_EnumApplication(/* __in */Number hDev,/* __out */
			byte[] szAPPName, /* __inout */Integer szSize);

	public native int SKF_ChangePIN(/* __in */Number hApplication,
			/* __in */int ulPINType, /* __in */String szOldPin,
			/* __in */String szNewPin, /* __out */Integer pulRetryCount);

	public native int SKF_SetLabel(/* __in */Number hDev,
			/* __in */String szLabel);

	public native int SKF_OpenApplication(/* __in */Number phDev,
			/* __in */String appName,
			/* __out */Number phApplication);

	public native int SKF_EnumContainer(/* __in */Number hApplication,
			/* __out */byte[] szContainerName,
			/* __inout */Integer pulSize);

	public native int SKF_OpenContainer(/* __in */Number hApplication,
			/* __in */String szContainerName,
			/* __out */Number phContainer);

	public native int SKF_ExportCertificate(/* __in */Number hContainer,
			/* __in */int bSignFlag, /* __out */byte[] pbCert,
			/* __out */Integer pulCertLen);

	public native int SKF_CloseContainer(/* __in */Number hContainer);

	public native int SKF_CloseApplication(/* __in */Number phApplication);

	public native int SKF_DisConnectDev(/* __in */Number hDev);

	public native int SKF_GetDevInfo(/* __in */Number hDev,
			/* __inout */byte[] devInfo);
}
