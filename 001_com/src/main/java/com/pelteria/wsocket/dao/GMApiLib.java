package com.pelteria.wsocket.dao;

import com.sun.jna.Library;
import com.sun.jna.ptr.ByReference;
import com.sun.jna.ptr.IntByReference;

/**
 * JNA binds each method to the native function of the same name. Every call returns an int status
 * code.
 */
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
	 * These are bit masks: 0x11 is the admin bit 0x01 plus the user bit 0x10, and 0xFF sets every
	 * bit.
	 */
	int SECURE_ACCOUNT = 0x11; //用户口令必须验证
	int SECURE_ACCOUNT_ADMIN = 0x01; //管理员操作
	int SECURE_ACCOUNT_USER = 0x10; //用户口令操作
	int SECURE_ACCOUNT_ANY = 0xff; //管理员用户口令都可操作

	/**
	 * szDevName is a buffer the caller allocates. pulDevNameLen carries its size in and the
	 * written length out.
	 */
	int SKF_WaitForDevEvent(byte[] szDevName, IntByReference pulDevNameLen,IntByReference pulEvent);

	int SKF_CancelWaitForDevEvent();

	/**
	 * pulSize carries the buffer size in and the needed or written size out, so callers can size
	 * szNameList first.
	 */
	int SKF_EnumDev(boolean present,byte[] szNameList,IntByReference pulSize);

	/**
	 * The device handle comes back through phDev. Its value is what the Object hDev parameters
	 * take.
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

	int SKF_ExportCertificate(Object hContainer, int ulCertType, byte[] pbCert, IntByReference pulCertLen);

	/**
	 * No output length is returned, so pSignature must already be large enough for the whole
	 * signature.
	 */
	int SKF_ECCSignData(Object hContainer, byte[] pbData,
			int ulDataLen, byte[] pSignature);

	int SKF_CloseContainer(Object hContainer);

	int SKF_CloseApplication(Object hApplication);

	int SKF_DisConnectDev(Object hDev);

	int SKF_GetPINInfo(Object hApplication, int ulPINType, IntByReference pulMaxRetryCount,
			IntByReference pulRemainRetryCount, IntByReference pbDefaultPin);

	int SKF_GenRandom(Object hDev, byte[] pbRandom, int ulRandomLen);

	int SKF_DevAuth(Object hDev, byte[] pbAuthData, int ulLen);

	/**
	 * pulSignLen carries the buffer size in and the signature length out.
	 */
	int SKF_RSASignData(Object hContainer, byte[] pbData,
			int ulDataLen, byte[] pbSignature, IntByReference pulSignLen);

	int SKF_CloseHandle(Object phHandle);

	int SKFEX_RSADecrypt(Object hConainer, byte[] brCipherData,
			int dwCipherLen, byte[] brDecryptData, IntByReference dwDecryptLen,
			int uiPaddingType);

	int SKFEX_ECCDecrypt(Object hContainer, int keyType, byte[] pbCipherText,
			byte[] pbPlainText, IntByReference pulPlainTextLen);

	int SKF_ImportSessionKey(Object sContainerHandle, int bJIT, byte[] aSessionKeyData, int ulKeyLen, com.sun.jna.ptr.ByReference phSessionKey);

	int SKF_DecryptInit(Object sContainerHandle, BLOCKCIPHERPARAM.ByValue aSessionKeyData);

	int SKF_Decrypt(Object sSessionKeyHandle, byte[] sCipherData, int i, byte[] sPlainText, IntByReference decryptLength);

	int SKF_DecryptUpdate(Object sSessionKeyHandle, byte[] data, int len, byte[] dataplain, IntByReference dataplanLen);

	int SKF_DecryptFinal(Object sSessionKeyHandle, byte[] out, IntByReference outlen);

	int SKF_CreateApplication(Object hDev, String szAppName, String s2, int ii, String final2, int ii2, int i, com.sun.jna.ptr.ByReference phApplication);

	int SKF_CreateFile(Object c1, String string, int len, int i, int j);

	int SKF_DeleteFile(Object c1, String string2);

	int SKF_EnumFiles(Object c1, byte[] bs, IntByReference len);

	/**
	 * The native call fills fileInfo, which is why the struct is passed by reference.
	 */
	int SKF_GetFileInfo(Object c1, String name, FILEATTRIBUTE.ByReference fileInfo);

	int SKF_ReadFile(Object c1, String string2, int offset, int len,
			byte[] droot, IntByReference len2);

	int SKF_WriteFile(Object c1, String string2, int offset, byte[] data,
			int reallen);

	int SKF_CreateContainer(Object c1, String string2, com.sun.jna.ptr.ByReference sContainer);

	int SKF_SetSymmKey(Object c1, byte[] symmetricKeyData, int ulAlgID, com.sun.jna.ptr.ByReference c2);

	int SKF_EncryptInit(Object c1, BLOCKCIPHERPARAM.ByValue encryptParam);

	int SKF_Encrypt(Object c1, byte[] ciphertext, int blockLen,byte[] sCipherData,IntByReference ulCipherDataLen);

}
