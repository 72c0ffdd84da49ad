/*
 * JNA binding to a native SKF smart-key library, with integer constants for PIN types, error
 * codes, algorithm ids and access rights. Each call returns an int status, and outputs come back
 * through byte arrays, IntByReference lengths and ByReference handles. Handles are opened in
 * device, application, container order, passed as Object to later calls, and released with the
 * matching close or disconnect call.
 */
package com.pelteria.wsocket.dao;

import com.sun.jna.Library;
import com.sun.jna.ptr.ByReference;
import com.sun.jna.ptr.IntByReference;

public interface GMApiLib extends Library{



	int ADMIN_TYPE = 0;
	int USER_TYPE = 1;
	int TRUE = 1;
	int FALSE = 0;

	int Err_NOEXIST = 0x0A000001;
	int Err_PIN = 0x0A000024;

	int SGD_SM1_ECB = 0x00000101;
	int SGD_SM4_CBC = 0x00000402;
	int SGD_3DES_CBC= 0x00002002;

	/**
	 * Access-right values for the rights arguments of SKF_CreateApplication and SKF_CreateFile and
	 * the FILEATTRIBUTE rights fields; ANY sets all eight low bits.
	 */
	int SECURE_ACCOUNT = 0x11; //用户口令必须验证
	int SECURE_ACCOUNT_ADMIN = 0x01; //管理员操作
	int SECURE_ACCOUNT_USER = 0x10; //用户口令操作
	int SECURE_ACCOUNT_ANY = 0xff; //管理员用户口令都可操作

	int SKF_WaitForDevEvent(byte[] szDevName, IntByReference pulDevNameLen,IntByReference pulEvent);

	int SKF_CancelWaitForDevEvent();

	/**
	 * Like the application, container and file enumeration calls, this one fills a byte buffer
	 * with names, and the size reference carries the buffer length in and the filled length out.
	 */
	int SKF_EnumDev(boolean present,byte[] szNameList,IntByReference pulSize);

	/**
	 * The device handle comes back through phDev and is passed as hDev to the device-level calls
	 * that follow.
	 */
	int SKF_ConnectDev(String szName, com.sun.jna.ptr.ByReference phDev);

	int SKF_EnumApplication(Object hDev, byte[] szAppNameList, IntByReference pulSize);

	int SKF_ChangePIN(Object hApplication, int ulPINType, String szOldPIN,String szNewPIN, IntByReference pulRetryCount);

	int SKF_GetDevInfo(Object hDev,byte[] pDevInfo);

	int SKF_SetLabel(Object hDev, String szLabel);

	int SKF_OpenApplication(Object hDev, String szAppName, com.sun.jna.ptr.ByReference phApplication);

	int SKF_VerifyPIN(Object hApplication, int ulPINType, String szPIN,
			IntByReference pulRetryCount);

	int SKF_EnumContainer(Object hApplication, byte[] szContainerNameList, IntByReference pulSize);

	int SKF_OpenContainer(Object hApplication, String szContainerName, com.sun.jna.ptr.ByReference phContainer);

	/**
	 * pulCertLen carries the pbCert capacity in and the certificate length out; the returned bytes
	 * suit CertUtils.builder.
	 */
	int SKF_ExportCertificate(Object hContainer, int ulCertType, byte[] pbCert, IntByReference pulCertLen);

	int SKF_ECCSignData(Object hContainer, byte[] pbData,
			int ulDataLen, byte[] pSignature);

	int SKF_CloseContainer(Object hContainer);

	int SKF_CloseApplication(Object hApplication);

	int SKF_DisConnectDev(Object hDev);

	int SKF_GetPINInfo(Object hApplication, int ulPINType, IntByReference pulMaxRetryCount,
			IntByReference pulRemainRetryCount, IntByReference pbDefaultPin);

	int SKF_GenRandom(Object hDev, byte[] pbRandom, int ulRandomLen);

	int SKF_DevAuth(Object hDev, byte[] pbAuthData, int ulLen);

	int SKF_RSASignData(Object hContainer, byte[] pbData,
			int ulDataLen, byte[] pbSignature, IntByReference pulSignLen);

	int SKF_CloseHandle(Object hHandle);

	int SKFEX_RSADecrypt(Object hConainer, byte[] brCipherData,
			int dwCipherLen, byte[] brDecryptData, IntByReference dwDecryptLen,
			int uiPaddingType);

	int SKFEX_ECCDecrypt(Object hContainer, int keyType, byte[] pbCipherText,
			byte[] pbPlainText, IntByReference pulPlainTextLen);

	/**
	 * Session-key decryption runs ImportSessionKey, then DecryptInit with a BLOCKCIPHERPARAM
	 * passed by value, then either a single Decrypt or DecryptUpdate followed by DecryptFinal.
	 */
	int SKF_ImportSessionKey(Object sContainerHandle, int ulAlgId, byte[] aSessionKeyData, int ulKeyLen, com.sun.jna.ptr.ByReference phSessionKey);

	int SKF_DecryptInit(Object hKey, BLOCKCIPHERPARAM.ByValue decryptParam);

	int SKF_Decrypt(Object sSessionKeyHandle, byte[] sCipherData, int ulEncryptedLen, byte[] sPlainText, IntByReference decryptLength);

	int SKF_DecryptUpdate(Object sSessionKeyHandle, byte[] data, int len, byte[] dataplain, IntByReference dataplanLen);

	int SKF_DecryptFinal(Object sSessionKeyHandle, byte[] out, IntByReference outlen);

	int SKF_CreateApplication(Object hDev, String szAppName, String szAdminPin, int dwAdminPinRetryCount, String szUserPin, int dwUserPinRetryCount, int dwCreateFileRights, com.sun.jna.ptr.ByReference phApplication);

	int SKF_CreateFile(Object hApplication, String szFileName, int ulFileSize, int ulReadRights, int ulWriteRights);

	int SKF_DeleteFile(Object hApplication, String szFileName);

	int SKF_EnumFiles(Object hApplication, byte[] szFileList, IntByReference pulSize);

	/**
	 * fileInfo is a FILEATTRIBUTE.ByReference that the native call fills in.
	 */
	int SKF_GetFileInfo(Object hApplication, String szFileName, FILEATTRIBUTE.ByReference fileInfo);

	int SKF_ReadFile(Object hApplication, String szFileName, int ulOffset, int ulSize,
			byte[] pbOutData, IntByReference pulOutLen);

	int SKF_WriteFile(Object hApplication, String szFileName, int ulOffset, byte[] pbData,
			int ulSize);

	int SKF_CreateContainer(Object hApplication, String szContainerName, com.sun.jna.ptr.ByReference phContainer);

	/**
	 * Encryption runs SetSymmKey on a device handle, then EncryptInit with the returned key
	 * handle, then Encrypt.
	 */
	int SKF_SetSymmKey(Object hDev, byte[] pbKey, int ulAlgID, com.sun.jna.ptr.ByReference phKey);

	int SKF_EncryptInit(Object hKey, BLOCKCIPHERPARAM.ByValue encryptParam);

	int SKF_Encrypt(Object hKey, byte[] pbData, int ulDataLen,byte[] pbEncryptedData,IntByReference pulEncryptedLen);

}
