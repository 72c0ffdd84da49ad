/*
 * Implements the UkeyService operations against a key device reached through a native SKF library
 * loaded with JNA, and also parses certificates, hashes, verifies and builds envelopes in
 * software. Each public SOF_ method validates string fields from a request map. Where it needs the
 * device, it splits a 'device|application|container' path, opens the device, then the application,
 * then the container as needed. It calls the native functions and closes the handles in reverse
 * order in a finally block. Signing hashes in Java and has the device sign the result after a PIN
 * check; verification and encryption run in Java through the JCE provider named by JCE. Encryption
 * writes a hand-built DER header followed by CBC ciphertext, and decryption scans that header with
 * a small DER walker to recover the wrapped session key, the IV and the ciphertext offset.
 */
package com.pelteria.wsocket.service.impl;

import com.google.gson.internal.LinkedTreeMap;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import com.pelteria.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.KeyTransRecipientInfo;
import org.bouncycastle.asn1.cms.RecipientIdentifier;
import org.bouncycastle.asn1.cms.RecipientInfo;
import com.pelteria.asn1.pkcs.GBObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.cms.CMSProcessableByteArray;
import com.pelteria.cms.CMSProcessableExSign;
import org.bouncycastle.cms.CMSSignedData;
import com.pelteria.cms.CMSSignedDataGenerator;
import com.pelteria.cms.CMSSignedGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.crypto.AsymmetricBlockCipher;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.encodings.PKCS1Encoding;
import org.bouncycastle.crypto.engines.RSABlindedEngine;
import com.pelteria.crypto.engines.SM2EncryptEngine;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import com.pelteria.device.bean.SM2refCipher;
import com.pelteria.jce.provider.JCESM2PublicKey;
import com.pelteria.jce.provider.SM2Util;
import com.pelteria.util.ByteUtil;
import org.bouncycastle.util.BigIntegers;
import org.bouncycastle.util.encoders.Base64;
import com.pelteria.wsocket.bean.Alg;
import com.pelteria.wsocket.bean.DeviceEvent;
import com.pelteria.wsocket.bean.Response;
import com.pelteria.wsocket.common.exception.ServiceException;
import com.pelteria.wsocket.common.utils.CertUtils;
import com.pelteria.wsocket.common.utils.Constants;
import com.pelteria.wsocket.common.utils.DataUtil;
import com.pelteria.wsocket.common.utils.ErrCode;
import com.pelteria.wsocket.common.utils.RSAUtil;
import com.pelteria.wsocket.common.utils.StrUtils;
import com.pelteria.wsocket.dao.BLOCKCIPHERPARAM;
import com.pelteria.wsocket.dao.FILEATTRIBUTE;
import com.pelteria.wsocket.dao.GMApiLib;
import com.pelteria.wsocket.service.UkeyService;
import com.sun.jna.Native;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.ByReference;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.LongByReference;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertStore;
import java.security.cert.CertificateException;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.log4j.Logger;

public class SKFUkeyService implements UkeyService {
	private static final Logger logger = Logger.getLogger(SKFUkeyService.class);
	/**
	 * JNA proxy for the native SKF library; every device, application, container, file and key
	 * operation here goes through it, and callers treat any nonzero return as an error code that
	 * they format in hex.
	 */
	private GMApiLib INSTANCE;
	/**
	 * Formats the notBefore and notAfter dates in SOF_GetCertInfo as year-month-day
	 * hour:minute:second.
	 */
	private SimpleDateFormat sdf;
	/**
	 * Holds the Alg set by SOF_SetAlgMethod for the calling thread only; the RSA sign and verify
	 * paths treat a missing Alg or a sign code of 0 as the SHA-256 default.
	 */
	private static ThreadLocal<Alg> threadlocal;
	/**
	 * Source of the random session keys and IVs that encryptCommon generates.
	 */
	private SecureRandom secureRandom = new SecureRandom();

	private static final String NAME_SPLIT = "|";
	/**
	 * NAME_SPLIT escaped for String.split, which takes a regular expression; a bare '|' would
	 * match the empty string and split between every character.
	 */
	private static final String NAME_SPLIT_S = "\\|";
	/**
	 * Provider name passed to every getInstance call in this class (digests, signatures, ciphers,
	 * cert stores, random, CMS generation), so hashing and symmetric crypto depend on that
	 * provider being registered.
	 */
	public static final String JCE = "JKunitrustJCE";

	/**
	 * Compared with PublicKey.getAlgorithm() to choose the RSA or SM2 branch.
	 */
	private static final String ALG_RSA = "RSA";
	private static final String ALG_SM2 = "SM2";
	/**
	 * JCE digest names passed to calHashData.
	 */
	private static final String ALG_HASH_SHA1 = "SHA1";
	private static final String ALG_HASH_SHA256 = "SHA-256";
	private static final String ALG_HASH_SM3 = "SM3";

	/**
	 * JCE signature names the verify methods pick from the thread's sign code.
	 */
	private static final String ALG_SIGN_SHA1 = "SHA1WithRSA";
	private static final String ALG_SIGN_SHA256 = "SHA256WithRSA";
	private static final String ALG_SIGN_SM3 = "SM3WithSM2";

	/**
	 * Appended to ALG_ENC_3DES or ALG_ENC_SM4 to form the full transformation, e.g.
	 * 'SM4/CBC/PKCS5Padding'.
	 */
	private static final String ALG_ENC_COMM = "/CBC/PKCS5Padding";

	/**
	 * Used both as the JCE key algorithm and as the transformation prefix, so encryptCommon and
	 * decryptCommon must pick the same one for a message.
	 */
	private static final String ALG_ENC_3DES = "DESede";
	private static final String ALG_ENC_SM4 = "SM4";
	/**
	 * Certificate store type used when building and reading CMS signed messages.
	 */
	private static final String P7_COLLECTION = "Collection";

	// 设备认证密钥
	private static final byte[] KEY = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

	/**
	 * Fixed prefix written before the SHA-1 hash for RSA signing input, so the device receives 15
	 * + 20 = 35 bytes.
	 */
	private static final byte[] HEADER_SHA1 = { (byte) 0x30, (byte) 0x21, (byte) 0x30, (byte) 0x09, (byte) 0x06,
			(byte) 0x05, (byte) 0x2b, (byte) 0x0e, (byte) 0x03, (byte) 0x02, (byte) 0x1a, (byte) 0x05, (byte) 0x00,
			(byte) 0x04, (byte) 0x14 };

	/**
	 * Fixed prefix for SHA-256 RSA signing input; with the 32-byte hash the device receives 19 +
	 * 32 = 51 bytes.
	 */
	private static final byte[] HEADER_SHA256 = { (byte) 0x30, (byte) 0x31, (byte) 0x30, (byte) 0x0d, (byte) 0x06,
			(byte) 0x09, (byte) 0x60, (byte) 0x86, (byte) 0x48, (byte) 0x01, (byte) 0x65, (byte) 0x03, (byte) 0x04,
			(byte) 0x02, (byte) 0x01, (byte) 0x05, (byte) 0x00, (byte) 0x04, (byte) 0x20 };

	// SM2 Z值计算前缀: ENTL || ID || a || b || xG || yG
	private static final byte[] HEADER_SM3 = { (byte) 0x00, (byte) 0x80,
			(byte) 0x31, (byte) 0x32, (byte) 0x33, (byte) 0x34, (byte) 0x35, (byte) 0x36, (byte) 0x37, (byte) 0x38,
			(byte) 0x31, (byte) 0x32, (byte) 0x33, (byte) 0x34, (byte) 0x35, (byte) 0x36, (byte) 0x37, (byte) 0x38,
			(byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xfe, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff,
			(byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff,
			(byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
			(byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xfc,
			(byte) 0x28, (byte) 0xe9, (byte) 0xfa, (byte) 0x9e, (byte) 0x9d, (byte) 0x9f, (byte) 0x5e, (byte) 0x34,
			(byte) 0x4d, (byte) 0x5a, (byte) 0x9e, (byte) 0x4b, (byte) 0xcf, (byte) 0x65, (byte) 0x09, (byte) 0xa7,
			(byte) 0xf3, (byte) 0x97, (byte) 0x89, (byte) 0xf5, (byte) 0x15, (byte) 0xab, (byte) 0x8f, (byte) 0x92,
			(byte) 0xdd, (byte) 0xbc, (byte) 0xbd, (byte) 0x41, (byte) 0x4d, (byte) 0x94, (byte) 0x0e, (byte) 0x93,
			(byte) 0x32, (byte) 0xc4, (byte) 0xae, (byte) 0x2c, (byte) 0x1f, (byte) 0x19, (byte) 0x81, (byte) 0x19,
			(byte) 0x5f, (byte) 0x99, (byte) 0x04, (byte) 0x46, (byte) 0x6a, (byte) 0x39, (byte) 0xc9, (byte) 0x94,
			(byte) 0x8f, (byte) 0xe3, (byte) 0x0b, (byte) 0xbf, (byte) 0xf2, (byte) 0x66, (byte) 0x0b, (byte) 0xe1,
			(byte) 0x71, (byte) 0x5a, (byte) 0x45, (byte) 0x89, (byte) 0x33, (byte) 0x4c, (byte) 0x74, (byte) 0xc7,
			(byte) 0xbc, (byte) 0x37, (byte) 0x36, (byte) 0xa2, (byte) 0xf4, (byte) 0xf6, (byte) 0x77, (byte) 0x9c,
			(byte) 0x59, (byte) 0xbd, (byte) 0xce, (byte) 0xe3, (byte) 0x6b, (byte) 0x69, (byte) 0x21, (byte) 0x53,
			(byte) 0xd0, (byte) 0xa9, (byte) 0x87, (byte) 0x7c, (byte) 0xc6, (byte) 0x2a, (byte) 0x47, (byte) 0x40,
			(byte) 0x02, (byte) 0xdf, (byte) 0x32, (byte) 0xe5, (byte) 0x21, (byte) 0x39, (byte) 0xf0, (byte) 0xa0 };

	/**
	 * Single tag bytes that getMessageHeader joins with lengths from getLlen to build the envelope
	 * header by hand; nextDer and readDer recognise the same tags when they parse it back.
	 */
	private static byte[] TYPE_SEQUENCE = { (byte) 0x30 };
	private static byte[] TYPE_SPECIFIC_1 = { (byte) 0xa0 };
	private static byte[] TYPE_SPECIFIC_2 = { (byte) 0x80 };
	/**
	 * Pre-encoded version element placed first in the inner sequence of the envelope header.
	 */
	private static byte[] VERSION_DER = { (byte) 0x02, (byte) 0x01, (byte) 0x02 };
	/**
	 * Pre-encoded identifier placed first in the outer header sequence for non-RSA certificates.
	 */
	private static byte[] IDENT_SM2 = { (byte) 0x06, (byte) 0x0a, (byte) 0x2a, (byte) 0x81, (byte) 0x1c, (byte) 0xcf,
			(byte) 0x55, (byte) 0x06, (byte) 0x01, (byte) 0x04, (byte) 0x02, (byte) 0x03 };
	/**
	 * Counterpart of IDENT_SM2, used for RSA certificates.
	 */
	private static byte[] IDENT_RSA = { (byte) 0x06, (byte) 0x09, (byte) 0x2a, (byte) 0x86, (byte) 0x48, (byte) 0x86,
			(byte) 0xf7, (byte) 0x0d, (byte) 0x01, (byte) 0x07, (byte) 0x03 };

	/**
	 * Chunk size for streaming file encryption and decryption, and also the largest number of
	 * header bytes readDer(String) reads from an encrypted file.
	 */
	private static int DEAL_SIZE = 4096;

	/**
	 * Result of one readDer scan. It holds the content of the first 0x80 element, the wrapped
	 * session key from the first OCTET STRING, the IV from the second, and the offset where the
	 * ciphertext begins.
	 */
	class EncDataObj {
		/**
		 * Offset in the whole input, header included, of the first ciphertext byte; decryption
		 * starts here.
		 */
		public int encDataOffset;
		public byte[] certInfo;
		public byte[] encKeyData;
		public byte[] ivData;
	}

	/**
	 * Loads the native library from Constants.libPath. A load failure is logged and ends the JVM
	 * with exit status 0, so the constructor does not return an instance without INSTANCE.
	 */
	public SKFUkeyService() {
		try {
			INSTANCE = Native.loadLibrary(Constants.libPath, GMApiLib.class);
		} catch (Throwable e) {
			logger.error("加载动态库失败", e);
			System.exit(0);
		}
		sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// Replaces the static ThreadLocal, so per-thread algorithm choices are kept in whatever
		// object the latest constructor created.
		threadlocal = new ThreadLocal<Alg>();
	}

	/**
	 * Calls the native device event wait and reports its event code through event. A nonzero
	 * return is only logged, and the type is still set from ulEvent, which IntByReference starts
	 * at 0.
	 */
	@Override
	public void waitForEvent(DeviceEvent event) {
		// 1024-byte name buffer whose capacity goes in devNameLen; its first two bytes are set
		// before the call.
		byte[] devPath = new byte[1024];
		IntByReference devNameLen = new IntByReference(1024);
		IntByReference ulEvent = new IntByReference();
		int ret = 0;

		devPath[0] = (byte) 'T';
		devPath[1] = (byte) 'F';

		ret = INSTANCE.SKF_WaitForDevEvent(devPath, devNameLen, ulEvent);
		if (ret != 0)
			logger.error(new StringBuilder("SKF_WaitForDevEvent error: 0x").append(Integer.toHexString(ret)).toString());

		event.setType(ulEvent.getValue());
	}

	/**
	 * Returns a fixed version string; the request map is not read, so a null map is accepted.
	 */
	@Override
	public Response SOF_GetVersion(Map<String, Object> reqParam) {
		Map<String, Object> respParam = new HashMap<String, Object>();
		respParam.put("version", "1.0.9");
		return new Response(respParam);
	}

	/**
	 * Allocates the output slot for a native handle at the platform pointer width: a 32-bit int
	 * when Pointer.SIZE is 4, otherwise a 64-bit long. useHandler, clearHandler and valVaild cast
	 * with the same test, so handles passed to them must come from here.
	 */
	private ByReference getHandler() {
		if (Pointer.SIZE == 4)
			return new IntByReference();
		return new LongByReference();
	}

	/**
	 * Unwraps the handle as a boxed Integer or Long for passing to the native functions.
	 */
	private Object useHandler(ByReference handler) {
		if (Pointer.SIZE == 4) {
			return ((IntByReference) handler).getValue();
		}
		return ((LongByReference) handler).getValue();
	}

	/**
	 * Zeros a handle after it is closed, so valVaild then reports it closed and a second close
	 * does nothing.
	 */
	private void clearHandler(ByReference handler) {
		if (handler == null)
			return;
		if (Pointer.SIZE == 4) {
			((IntByReference) handler).setValue(0);
		} else {
			((LongByReference) handler).setValue(0);
		}
	}

	/**
	 * A handle counts as open only when it is non-null and its value is nonzero.
	 */
	private boolean valVaild(ByReference handler) {
		if (handler == null)
			return false;

		if (Pointer.SIZE == 4) {
			return ((IntByReference) handler).getValue() != 0;
		}
		return ((LongByReference) handler).getValue() != 0;
	}

	/**
	 * Disconnects an open device handle. A failure code is only logged as a warning, so cleanup in
	 * a finally block does not replace the exception already in flight; the handle is then zeroed.
	 * The application, container and generic close helpers below follow the same pattern.
	 */
	private void closeDevHandler(ByReference handler) {
		if (!valVaild(handler))
			return;
		int ret = INSTANCE.SKF_DisConnectDev(useHandler(handler));
		if (ret != 0)
			logger.warn(new StringBuilder("关闭设备失败:0x").append(Integer.toHexString(ret)).toString());
		clearHandler(handler);
	}

	private void closeApplicationHandler(ByReference handler) {
		if (!valVaild(handler))
			return;
		int ret = INSTANCE.SKF_CloseApplication(useHandler(handler));
		if (ret != 0)
			logger.warn(new StringBuilder("关闭应用失败:0x").append(Integer.toHexString(ret)).toString());
		clearHandler(handler);
	}

	/**
	 * Generic close for handles that are neither application nor container; SOF_CreateApp uses it
	 * for the imported session key.
	 */
	private void closeHandler(ByReference handler) {
		if (!valVaild(handler))
			return;
		int ret = INSTANCE.SKF_CloseHandle(useHandler(handler));
		if (ret != 0)
			logger.warn(new StringBuilder("关闭句柄失败:0x").append(Integer.toHexString(ret)).toString());
		clearHandler(handler);
	}

	private void closeContainerHandler(ByReference handler) {
		if (!valVaild(handler))
			return;
		int ret = INSTANCE.SKF_CloseContainer(useHandler(handler));
		if (ret != 0)
			logger.warn(new StringBuilder("关闭容器失败:0x").append(Integer.toHexString(ret)).toString());
		clearHandler(handler);
	}

	/**
	 * Rejects a null request map with the input-data error code before any field is read.
	 */
	private void checkNulls(Object obj) {
		if (obj == null) {
			throw new ServiceException(ErrCode.SVS_ERR_IndataErr);
		}
	}

	/**
	 * Opens an application on a connected device and returns its handle. A nonzero result throws,
	 * and the caller's finally block is left to close the device.
	 */
	private ByReference openApplication(String appliName, ByReference devHandler) {
		int ret = 0;
		ByReference applicationHandler;

		applicationHandler = getHandler();
		ret = INSTANCE.SKF_OpenApplication(useHandler(devHandler), appliName, applicationHandler);
		if (ret != 0)
			throw new ServiceException(new StringBuilder("打开应用失败:").append(Integer.toHexString(ret)).toString());
		return applicationHandler;
	}

	/**
	 * Connects to the named device. On failure it throws before returning, so the caller's
	 * variable stays null and its finally block skips this handle.
	 */
	private ByReference openDevice(String devpath) {
		ByReference devHandler = getHandler();
		int ret = INSTANCE.SKF_ConnectDev(devpath, devHandler);
		if (ret != 0)
			throw new ServiceException(new StringBuilder("打开设备失败:0x").append(Integer.toHexString(ret)).toString());
		return devHandler;
	}

	/**
	 * Opens a container in the given application; on failure it throws and the caller closes the
	 * application and the device.
	 */
	private ByReference openContainer(ByReference hApplication, String containerName) {
		int ret = 0;
		ByReference conHandler = getHandler();
		ret = INSTANCE.SKF_OpenContainer(useHandler(hApplication), containerName, conHandler);
		if (ret != 0) {
			throw new ServiceException(new StringBuilder("打开容器失败:").append(Integer.toHexString(ret)).toString());
		}
		return conHandler;
	}

	/**
	 * Enumerates every device, application and container and returns certlist entries of the form
	 * 'device|application|container' with their count. Each native list is fetched twice: once
	 * with a null buffer to learn the size, then with a buffer of that size filled with
	 * NUL-separated names.
	 */
	@Override
	public Response SOF_GetUserList(Map<String, Object> reqParam) {
		int ret = 0;
		Map<String, Object> respParam = new HashMap<String, Object>();
		IntByReference pulSize = new IntByReference();
		byte[] cache = null;

		ret = INSTANCE.SKF_EnumDev(true, null, pulSize);
		if (ret != 0) {
			logger.error(new StringBuilder("枚举设备失败:").append(Integer.toHexString(ret)).toString());
			throw new ServiceException(new StringBuilder("枚举设备失败:0x").append(Integer.toHexString(ret)).toString());
		}
		// A reported size of 2 bytes or less is treated as no devices, so count 0 and an empty
		// list are returned.
		if (pulSize.getValue() <= 2) {
			respParam.put("count", 0);
			respParam.put("certlist", new ArrayList<String>());
			return new Response(respParam);
		}
		cache = new byte[pulSize.getValue()];
		ret = INSTANCE.SKF_EnumDev(true, cache, pulSize);
		if (pulSize.getValue() <= 2) {
			respParam.put("count", 0);
			respParam.put("certlist", new ArrayList<String>());
			return new Response(respParam);
		}
		logger.debug(new StringBuilder("枚举设备：").append(new String(cache).trim()).toString());
		// Splits on the NUL character. String.split drops trailing empty strings, so the
		// terminating NULs add no names; e.g. 'K1\0K2\0\0' gives ['K1', 'K2'].
		String[] devList = new String(cache).split("\\" + '\0');
		if (devList.length == 0) {
			respParam.put("count", 0);
			respParam.put("certlist", new ArrayList<String>());
			return new Response(respParam);
		}
		List<String> containame = new ArrayList<String>();
		for (String devName : devList) {
			// A device that cannot be opened throws out of the whole enumeration; devices already
			// visited were closed by their own finally.
			ByReference devHandler = this.openDevice(devName);
			ByReference appHandler = null;
			try {
				pulSize = new IntByReference();
				// An application listing error also ends the whole call, after the finally below
				// closes this device.
				ret = INSTANCE.SKF_EnumApplication(useHandler(devHandler), null, pulSize);
				if (ret != 0) {
					logger.error(new StringBuilder("枚举应用失败:").append(Integer.toHexString(ret)).toString());
					throw new ServiceException(new StringBuilder("枚举应用失败:0x").append(Integer.toHexString(ret)).toString());
				}
				cache = new byte[pulSize.getValue()];
				INSTANCE.SKF_EnumApplication(useHandler(devHandler), cache, pulSize);
				String[] applicaList = new String(cache).split("\\" + '\0');
				if (applicaList.length == 0) {
					continue;
				}
				logger.debug(new StringBuilder("应用个数：").append(applicaList.length).toString());
				logger.debug(new StringBuilder("应用名称:").append(new String(cache).trim()).toString());
				// Each application is opened, its containers listed and recorded, and closed
				// before the next one. A container listing error or an empty list only skips that
				// application.
				for (String applica : applicaList) {
					appHandler = this.openApplication(applica, devHandler);
					ret = INSTANCE.SKF_EnumContainer(useHandler(appHandler), null, pulSize);
					if (ret != 0) {
						this.closeApplicationHandler(appHandler);

						logger.error(new StringBuilder("枚举容器失败:").append(Integer.toHexString(ret)).toString());
						continue;
					}
					cache = new byte[pulSize.getValue()];
					INSTANCE.SKF_EnumContainer(useHandler(appHandler), cache, pulSize);
					String[] containList = new String(cache).split("\\" + '\0');
					if (containList.length == 0) {
						this.closeApplicationHandler(appHandler);
						logger.warn((new StringBuilder("应用(").append(applica).append(")没有容器").toString()));
						continue;
					}
					// The full path is recorded so later calls can split it back into device,
					// application and container names.
					for (String container : containList) {
						containame.add((new StringBuilder()).append(devName).append(NAME_SPLIT).append(applica)
								.append(NAME_SPLIT).append(container).toString());
					}
					this.closeApplicationHandler(appHandler);
				}
			} finally {
				// Runs after the loop or on an exception. Because closeApplicationHandler zeroes
				// the handle, an application already closed in the loop is not closed a second
				// time.
				this.closeApplicationHandler(appHandler);
				this.closeDevHandler(devHandler);
			}
		}
		respParam.put("count", containame.size());
		respParam.put("certlist", containame);
		return new Response(respParam);
	}

	/**
	 * Returns the raw bytes of the signing certificate (bSignFlag TRUE) or the encryption
	 * certificate of a container named by a three-part path. It uses the size-then-data call
	 * pattern and closes the handles whether or not the export succeeds.
	 */
	private byte[] exportUserCert(String containername, int bSignFlag) {
		String[] devInfo = containername.split(NAME_SPLIT_S);
		if (devInfo.length != 3) {
			throw new ServiceException("容器名异常");
		}
		ByReference devHandler = null;
		ByReference appHandler = null;
		ByReference conHandler = null;
		try {
			devHandler = openDevice(devInfo[0]);
			appHandler = openApplication(devInfo[1], devHandler);
			conHandler = openContainer(appHandler, devInfo[2]);

			IntByReference ulCertLen = new IntByReference();
			// The first call passes no buffer and only fills in the length; a missing certificate
			// gets its own message, separate from other error codes.
			int ret = INSTANCE.SKF_ExportCertificate(useHandler(conHandler), bSignFlag, null, ulCertLen);
			if (ret != 0) {
				if (ret == GMApiLib.Err_NOEXIST)
					throw new ServiceException("证书不存在");
				throw new ServiceException(new StringBuilder("导出用户证书失败:0x").append(Integer.toHexString(ret)).toString());
			}
			byte[] pbCert = new byte[ulCertLen.getValue()];
			ret = INSTANCE.SKF_ExportCertificate(useHandler(conHandler), bSignFlag, pbCert, ulCertLen);
			if (ret != 0) {
				throw new ServiceException(new StringBuilder("导出用户证书失败:0x").append(Integer.toHexString(ret)).toString());
			}
			return pbCert;
		} finally {
			// Closes in reverse order of opening: container, application, device. The null checks
			// skip handles that were never assigned because an earlier open threw.
			if (conHandler != null)
				closeContainerHandler(conHandler);
			if (appHandler != null)
				closeApplicationHandler(appHandler);
			if (devHandler != null)
				closeDevHandler(devHandler);
		}
	}

	/**
	 * Returns one container certificate in Base64. type TYPE_CON_SIGN selects the signing
	 * certificate and TYPE_CON_ENC the encryption certificate; any other number is rejected before
	 * the device is opened.
	 */
	@Override
	public Response SOF_ExportUserCert(Map<String, Object> reqParam) {
		checkNulls(reqParam);
		String containername = (String) reqParam.get("containername");
		String typeStr = (String) reqParam.get("type");
		if (StrUtils.isBlank(containername) || !StrUtils.isInteger(typeStr)) {
			throw new ServiceException(ErrCode.SVS_ERR_IndataErr);
		}
		int type = Integer.parseInt(typeStr);
		if (type != TYPE_CON_SIGN && type != TYPE_CON_ENC) {
			throw new ServiceException(ErrCode.SVS_ERR_IndataErr);
		}
		// TRUE asks the native export for the signing certificate and FALSE for the encryption
		// certificate.
		int bSignFlag = type == TYPE_CON_SIGN ? GMApiLib.TRUE : GMApiLib.FALSE;
		byte[] userCert = exportUserCert(containername, bSignFlag);
		Map<String, Object> respParam = new HashMap<String, Object>();
		respParam.put("cert", new String(Base64.encode(userCert)));
		return new Response(respParam);
	}

	/**
	 * Verifies the user PIN of the application named by the path and returns an empty response on
	 * success. A wrong PIN reports the remaining retry count; any other error reports the code in
	 * hex.
	 */
	@Override
	public Response SOF_Login(Map<String, Object> reqParam) {
		checkNulls(reqParam);
		String containername = (String) reqParam.get("containername");
		String pin = (String) reqParam.get("pin");
		if (StrUtils.isBlank(containername) || StrUtils.isBlank(pin)) {
			throw new ServiceException(ErrCode.SVS_ERR_IndataErr);
		}
		String[] devInfo = containername.split(NAME_SPLIT_S);
		// Only the device and application names are used, so both 'device|application' and a full
		// container path are accepted.
		if (devInfo.length < 2 || devInfo.length > 3) {
			throw new ServiceException("容器名异常");
		}
		ByReference devHandler = null;
		ByReference appHandler = null;
		try {
			devHandler = openDevice(devInfo[0]);
			appHandler = openApplication(devInfo[1], devHandler);

			IntByReference ulRetryCount = new IntByReference();
			int ret = INSTANCE.SKF_VerifyPIN(useHandler(appHandler), GMApiLib.USER_TYPE, pin, ulRetryCount);
			if (ret != 0) {
				if (ret == GMApiLib.Err_PIN)
					throw new ServiceException(
							new StringBuilder("验证PIN码失败, 剩余次数: ").append(ulRetryCount.getValue()).toString());
				throw new ServiceException(new StringBuilder("验证PIN码失败:0x").append(Integer.toHexString(ret)).toString());
			}
			return new Response();
		} finally {
			if (appHandler != null)
				closeApplicationHandler(appHandler);
			if (devHandler != null)
				closeDevHandler(devHandler);
		}
	}

	/**
	 * Reads the user PIN status without verifying a PIN and returns the remaining retries, the
	 * maximum retries and the default-PIN flag as the native call fills them.
	 */
	@Override
	public Response SOF_GetPinRetryCount(Map<String, Object> reqParam) {
		checkNulls(reqParam);
		String containername = (String) reqParam.get("containername");
		if (StrUtils.isBlank(containername)) {
			throw new ServiceException(ErrCode.SVS_ERR_IndataErr);
		}
		String[] devInfo = containername.split(NAME_SPLIT_S);
		if (devInfo.length < 2 || devInfo.length > 3) {
			throw new ServiceException("容器名异常");
		}
		ByReference devHandler = null;
		ByReference appHandler = null;
		try {
			devHandler = openDevice(devInfo[0]);
			appHandler = openApplication(devInfo[1], devHandler);

			IntByReference ulMaxRetryCount = new IntByReference();
			IntByReference ulRemainRetryCount = new IntByReference();
			IntByReference bDefaultPin = new IntByReference();
			int ret = INSTANCE.SKF_GetPINInfo(useHandler(appHandler), GMApiLib.USER_TYPE, ulMaxRetryCount, ulRemainRetryCount,
					bDefaultPin);
			if (ret != 0) {
				throw new ServiceException(new StringBuilder("获取PIN码信息失败:0x").append(Integer.toHexString(ret))
						.toString());
			}
			Map<String, Object> respParam = new HashMap<String, Object>();
			respParam.put("retrycount", ulRemainRetryCount.getValue());
			respParam.put("maxcount", ulMaxRetryCount.getValue());
			respParam.put("isdefault", bDefaultPin.getValue());
			return new Response(respParam);
		} finally {
			if (appHandler != null)
				closeApplicationHandler(appHandler);
			if (devHandler != null)
				closeDevHandler(devHandler);
		}

	}

	/**
	 * Changes the user PIN from oldpasswd to newpasswd. The error message includes the retry count
	 * for every failure code, not only a wrong PIN.
	 */
	@Override
	public Response SOF_ChangePassWd(Map<String, Object> reqParam) {
		checkNulls(reqParam);
		String containername = (String) reqParam.get("containername");
		String oldpasswd = (String) reqParam.get("oldpasswd");
		String newpasswd = (String) reqParam.get("newpasswd");
		if (StrUtils.isBlank(containername) || StrUtils.isBlank(oldpasswd) || StrUtils.isBlank(newpasswd)) {
			throw new ServiceException(ErrCode.SVS_ERR_IndataErr);
		}
		String[] devInfo = containername.split(NAME_SPLIT_S);
		if (devInfo.length < 2 || devInfo.length > 3) {
			throw new ServiceException("容器名异常");
		}
		ByReference devHandler = null;
		ByReference appHandler = null;
		try {
			devHandler = openDevice(devInfo[0]);
			appHandler = openApplication(devInfo[1], devHandler);

			IntByReference retryCount = new IntByReference();
			int ret = INSTANCE.SKF_ChangePIN(useHandler(appHandler), GMApiLib.USER_TYPE, oldpasswd, newpasswd, retryCount);
			if (ret != 0) {
				throw new ServiceException(new StringBuilder("验证PIN码失败:0x").append(Integer.toHexString(ret))
						.append(",剩余次数: ").append(retryCount.getValue()).toString());
			}
			return new Response();
		} finally {
			if (appHandler != null)
				closeApplicationHandler(appHandler);
			if (devHandler != null)
				closeDevHandler(devHandler);
		}
	}

	/**
	 * Parses a Base64 certificate and returns its version as 'v' plus the number, the serial in
	 * lowercase hex (255 gives 'ff'), the issuer and subject names, the validity range joined by
	 * '~', and the public key algorithm.
	 */
	@Override
	public Response SOF_GetCertInfo(Map<String, Object> reqParam) {
		checkNulls(reqParam);
		String certStr = (String) reqParam.get("cert");
		if (StrUtils.isBlank(certStr)) {
			throw new ServiceException(ErrCode.SVS_ERR_IndataErr);
		}
		X509Certificate cert = null;
		try {
			cert = CertUtils.builder(Base64.decode(certStr));

		} catch (Exception e) {
			throw new ServiceException(new StringBuilder("解析证书失败: ").append(e.getMessage()).toString());
		}

		// A null result from CertUtils.builder is reported the same way as a parse exception.
		if (cert == null) {
			throw new ServiceException("解析证书失败");
		}

		Map<String, Object> respData = new HashMap<String, Object>();
		respData.put("version", new StringBuilder("v").append(cert.getVersion()).toString());
		respData.put("serial", cert.getSerialNumber().toString(16));
		respData.put("issuer", cert.getIssuerDN().toString());
		respData.put("date", new StringBuilder().append(sdf.format(cert.getNotBefore())).append("~")
				.append(sdf.format(cert.getNotAfter())).toString());
		respData.put("subject", cert.getSubjectDN().toString());
		respData.put("alg", cert.getPublicKey().getAlgorithm());
		return new Response(respData);
	}

	/**
	 * Returns the value of the extension with the given dotted OID, Base64-encoded.
	 * getExtensionValue yields the DER OCTET STRING that wraps the extension, and that wrapper is
	 * passed on as it is.
	 */
	@Override
	public Response SOF_GetCertInfoByOid(Map<String, Object> reqParam) {
		checkNulls(reqParam);
		String certStr = (String) reqParam.get("cert");
		String oid = (String) reqParam.get("oid");
		if (StrUtils.isBlank(certStr) || StrUtils.isBlank(oid)) {
			throw new ServiceException(ErrCode.SVS_ERR_IndataErr);
		}
		X509Certificate cert = null;
		try {
			cert = CertUtils.builder(Base64.decode(certStr));
		} catch (Exception e) {
			throw new ServiceException(new StringBuilder("解析证书失败: ").append(e.getMessage()).toString());
		}

		if (cert == null) {
			throw new ServiceException("解析证书失败");
		}
		byte[] val = cert.getExtensionValue(oid);
		if (val == null) {
			throw new ServiceException(new StringBuilder("证书不存在扩展域: ").append(oid).toString());
		}
		Map<String, Object> respData = new HashMap<String, Object>();
		respData.put("value", new String(Base64.encode(val)));
		return new Response(respData);
	}

	/**
	 * Counts bytes from offset up to the first zero byte, giving the length of a NUL-terminated
	 * field; e.g. 'A','B',0 at offset 130 gives 2. Returns -1 if no zero byte appears before the
	 * end of buf.
	 */
	private int getLastIndex(byte[] buf, int offset) {
		int index = offset;
		do {
			if (buf[index] == 0) {
				return index - offset;
			}
			index++;
		} while (buf.length > index);
		return -1;
	}

	/**
	 * Connects to the device named by the first path part and returns text fields cut out of the
	 * 1024-byte information block that the native call fills. Any path of one to three parts is
	 * accepted.
	 */
	@Override
	public Response SOF_GetDeviceInfo(Map<String, Object> reqParam) {
		checkNulls(reqParam);
		String containername = (String) reqParam.get("containername");
		if (StrUtils.isBlank(containername)) {
			throw new ServiceException(ErrCode.SVS_ERR_IndataErr);
		}
		String[] devInfo = containername.split(NAME_SPLIT_S);
		if (devInfo.length < 1 || devInfo.length > 3) {
			throw new ServiceException("容器名异常");
		}
		ByReference devHandler = null;
		try {
			devHandler = openDevice(devInfo[0]);

			byte[] devinfo = new byte[1024];
			int ret = INSTANCE.SKF_GetDevInfo(useHandler(devHandler), devinfo);
			if (ret != 0) {
				throw new ServiceException(new StringBuilder("获取设备信息失败: 0x").append(Integer.toHexString(ret))
						.toString());
			}
			Map<String, Object> respData = new HashMap<String, Object>();

			// label, ventor and sn are NUL-terminated strings starting at fixed offsets 130, 2 and
			// 162 of the block; each is cut at its terminator and trimmed.
			respData.put("label", new String(devinfo, 130, getLastIndex(devinfo, 130)).trim());
			respData.put("ventor", new String(devinfo, 2, getLastIndex(devinfo, 2)).trim());
			respData.put("sn", new String(devinfo, 162, getLastIndex(devinfo, 162)).trim());
			return new Response(respData);
		} finally {
			if (devHandler != null)
				closeDevHandler(devHandler);
		}
	}

	/**
	 * Returns a fixed list of algorithm codes, as strings, for TYPE_ALG_SIGN or TYPE_ALG_ENC; the
	 * device is not queried.
	 */
	@Override
	public Response SOF_GetAllSupportAlg(Map<String, Object> reqParam) {
		checkNulls(reqParam);
		String typeStr = (String) reqParam.get("type");
		if (!StrUtils.isInteger(typeStr)) {
			throw new ServiceException(ErrCode.SVS_ERR_IndataErr);
		}
		int type = Integer.parseInt(typeStr);
		if (type != TYPE_ALG_SIGN && type != TYPE_ALG_ENC) {
			throw new ServiceException(ErrCode.SVS_ERR_IndataErr);
		}
		String[] allAlg = null;
		if (type == TYPE_ALG_SIGN) {
			allAlg = new String[] { "65538", "65540", "131585" };
		} else {
			allAlg = new String[] { "1", "2" };
		}
		Map<String, Object> respParam = new HashMap<String, Object>();
		respParam.put("count", allAlg.length);
		respParam.put("alglist", Arrays.asList(allAlg));
		return new Response(respParam);
	}

	/**
	 * Stores the requested sign or encryption code in the calling thread's Alg, creating the Alg
	 * on first use and keeping its other field. Only the same thread's later calls see the change.
	 * The code itself is not checked against the supported list; SOF_SignData and the verify
	 * methods reject unknown RSA codes later.
	 */
	@Override
	public Response SOF_SetAlgMethod(Map<String, Object> reqParam) {
		checkNulls(reqParam);
		String typeStr = (String) reqParam.get("type");
		String algStr = (String) reqParam.get("alg");
		if (!StrUtils.isInteger(typeStr) || !StrUtils.isInteger(algStr)) {
			throw new ServiceException(ErrCode.SVS_ERR_IndataErr);
		}
		int type = Integer.parseInt(typeStr);
		if (type != TYPE_ALG_SIGN && type != TYPE_ALG_ENC) {
			throw new ServiceException(ErrCode.SVS_ERR_IndataErr);
		}
		int alg = Integer.parseInt(algStr);

		Alg algObj = threadlocal.get();
		if (algObj == null)
			algObj = new Alg();
		if (type == TYPE_ALG_SIGN) {
			algObj.setSignAlg(alg);
		} else {
			algObj.setEncAlg(alg);
		}
		// Needed when algObj was just created; for an existing object it stores the same reference
		// again.
		threadlocal.set(algObj);
		return new Response();
	}

	/**
	 * Returns the calling thread's stored sign or encryption code as a string.
	 */
	@Override
	public Response SOF_GetAlgMethod(Map<String, Object> reqParam) {
		checkNulls(reqParam);
		String typeStr = (String) reqParam.get("type");
		if (!StrUtils.isInteger(typeStr)) {
			throw new ServiceException(ErrCode.SVS_ERR_IndataErr);
		}
		int type = Integer.parseInt(typeStr);
		if (type != TYPE_ALG_SIGN && type != TYPE_ALG_ENC) {
			throw new ServiceException(ErrCode.SVS_ERR_IndataErr);
		}
		Map<String, Object> respParam = new HashMap<String, Object>();
		Alg algObj = threadlocal.get();
		// A thread that never called SOF_SetAlgMethod gets '0', which the sign paths read as the
		// default.
		if (algObj == null) {
			respParam.put("alg", "0");
			return new Response(respParam);
		}
		String alg = null;
		if (type == TYPE_ALG_SIGN) {
			alg = new StringBuilder().append(algObj.getSignAlg()).toString();
		} else {
			alg = new StringBuilder().append(algObj.getEncAlg()).toString();
		}
		respParam.put("alg", alg);
		return new Response(respParam);
	}

	/**
	 * Feeds the arrays in indata to the digest in the order given, then the file's contents in
	 * 1024-byte chunks when file is non-null, and returns the digest. The order matters: the SM2
	 * callers pass Z first so the result is HASH(Z || data).
	 */
	private byte[] calHashData(String alg, String file, byte[]... indata) throws Exception {
		MessageDigest md = MessageDigest.getInstance(alg, JCE);
		for (byte[] input : indata)
			md.update(input);

		// With no file the digest covers only the in-memory arrays.
		if (file == null)
			return md.digest();

		BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file));
		int len = -1;
		byte[] buf = new byte[1024];
		while ((len = bis.read(buf, 0, buf.length)) != -1) {
			md.update(buf, 0, len);
		}
		bis.close();
		return md.digest();
	}

	/**
	 * Builds the value the device signs for a file. For RSA it is the fixed prefix for the chosen
	 * hash followed by the file hash. For SM2 it is SM3 over Z followed by the file, streamed from
	 * disk. Any other key algorithm or RSA code throws.
	 */
	private byte[] getSourceSignDataByFile(String infile, int signAlg, X509Certificate cert) {
		String certAlg = cert.getPublicKey().getAlgorithm();
		if (ALG_RSA.equalsIgnoreCase(certAlg)) {
			try {
				String hashAlg = null;
				ByteArrayOutputStream bao = new ByteArrayOutputStream();
				if (signAlg == TYPE_ALG_SIGN_SHA1_RSA) {
					bao.write(HEADER_SHA1);
					hashAlg = ALG_HASH_SHA1;
				} else if (signAlg == TYPE_ALG_SIGN_SHA256_RSA) {
					bao.write(HEADER_SHA256);
					hashAlg = ALG_HASH_SHA256;
				} else {
					throw new ServiceException("不支持的签名算法");
				}
				bao.write(calHashData(hashAlg, infile));
				return bao.toByteArray();
			} catch (Exception e) {
				throw new ServiceException(new StringBuilder("计算HASH失败: ").append(e.getMessage()).toString());
			}
		} else if (ALG_SM2.equalsIgnoreCase(certAlg)) {
			// Z = HASH(ENTL, HEADER, x, y)
			// 签名 = HASH(Z, data)
			try {
				JCESM2PublicKey pubKey = (JCESM2PublicKey) cert.getPublicKey();
				// asUnsignedByteArray drops leading zero bytes, so a coordinate can come back
				// shorter than 32 bytes.
				byte[] x = BigIntegers.asUnsignedByteArray(pubKey.getW().getAffineX());
				byte[] y = BigIntegers.asUnsignedByteArray(pubKey.getW().getAffineY());
				// Z covers the fixed prefix and the coordinates, each left-padded to 32 bytes by a
				// zero array of 32 - length bytes; e.g. a 31-byte x gets one zero byte in front.
				byte[] z = calHashData(ALG_HASH_SM3, null, HEADER_SM3, new byte[32 - x.length], x, new byte[32 - y.length], y);
				return calHashData(ALG_HASH_SM3, infile, z);
			} catch (Exception e) {
				throw new ServiceException(new StringBuilder("计算HASH失败: ").append(e.getMessage()).toString());
			}
		} else {
			throw new ServiceException("不支持的算法运算");
		}
	}

	/**
	 * Same as getSourceSignDataByFile but hashes indata's bytes in the platform default charset,
	 * so a verifier must encode the text the same way.
	 */
	private byte[] getSourceSignDataByData(String indata, int signAlg, X509Certificate cert) {
		String certAlg = cert.getPublicKey().getAlgorithm();

		if (ALG_RSA.equalsIgnoreCase(certAlg)) {
			try {
				String hashAlg = null;
				ByteArrayOutputStream bao = new ByteArrayOutputStream();
				if (signAlg == TYPE_ALG_SIGN_SHA1_RSA) {
					bao.write(HEADER_SHA1);
					hashAlg = ALG_HASH_SHA1;
				} else if (signAlg == TYPE_ALG_SIGN_SHA256_RSA) {
					bao.write(HEADER_SHA256);
					hashAlg = ALG_HASH_SHA256;
				} else {
					throw new ServiceException("不支持的签名算法");
				}
				// The RSA result is prefix plus digest, e.g. 19 + 32 = 51 bytes for SHA-256, and
				// the device signs it as given.
				bao.write(calHashData(hashAlg, null, indata.getBytes()));
				return bao.toByteArray();
			} catch (Exception e) {
				throw new ServiceException(new StringBuilder("计算HASH失败: ").append(e.getMessage()).toString());
			}
		} else if (ALG_SM2.equalsIgnoreCase(certAlg)) {
			// Z = HASH(ENTL, HEADER, x, y)
			// 签名 = HASH(Z, data)
			try {
				JCESM2PublicKey pubKey = (JCESM2PublicKey) cert.getPublicKey();
				byte[] x = BigIntegers.asUnsignedByteArray(pubKey.getW().getAffineX());
				byte[] y = BigIntegers.asUnsignedByteArray(pubKey.getW().getAffineY());
				logger.debug(new StringBuilder("公钥x(").append(DataUtil.bytes2HexStr(x)).append(",y(")
						.append(DataUtil.bytes2HexStr(y)).append(")").toString());
				byte[] z = calHashData(ALG_HASH_SM3, null, HEADER_SM3, new byte[32 - x.length], x, new byte[32 - y.length], y);
				logger.debug(new StringBuilder("Z值(").append(DataUtil.bytes2HexStr(z)).append(")").toString());
				// Result is SM3(Z || indata bytes), the 32-byte value handed to SKF_ECCSignData.
				return calHashData(ALG_HASH_SM3, null, z, indata.getBytes());
			} catch (Exception e) {
				throw new ServiceException(new StringBuilder("计算HASH失败: ").append(e.getMessage()).toString());
			}
		} else {
			throw new ServiceException("不支持的算法运算");
		}
	}

	/**
	 * Signs the text indata with the container's signing key and returns the signature in Base64.
	 * The signing certificate is exported first to pick the algorithm and compute the hash. The
	 * container is then reopened, the PIN is checked in doSignData, and the device signs the hash.
	 */
	@Override
	public Response SOF_SignData(Map<String, Object> reqParam) {
		checkNulls(reqParam);
		String containername = (String) reqParam.get("containername");
		String indata = (String) reqParam.get("indata");
		String pin = (String) reqParam.get("pin");
		if (StrUtils.isBlank(containername) || StrUtils.isBlank(indata) || StrUtils.isBlank(pin)) {
			throw new ServiceException(ErrCode.SVS_ERR_IndataErr);
		}
		byte[] userCert = exportUserCert(containername, GMApiLib.TRUE);
		X509Certificate cert = null;
		try {
			cert = CertUtils.builder(userCert);
		} catch (CertificateException e) {
			throw new ServiceException(new StringBuilder("构造用户证书失败: ").append(e.getMessage()).toString());
		}
		int signAlg = 0;
		// RSA keys use the thread's sign code, or SHA-256 when none is set or it is 0. Every
		// non-RSA key is signed as SM3 with SM2, whatever the thread setting.
		if (ALG_RSA.equalsIgnoreCase(cert.getPublicKey().getAlgorithm())) {
			Alg curAlg = threadlocal.get();
			if (curAlg == null || curAlg.getSignAlg() == 0)
				signAlg = TYPE_ALG_SIGN_SHA256_RSA;
			else
				signAlg = curAlg.getSignAlg();
		} else {
			signAlg = TYPE_ALG_SIGN_SM3_SM2;
		}

		// exportUserCert has already rejected any path that is not three parts; this repeats the
		// check for the split used below.
		String[] devInfo = containername.split(NAME_SPLIT_S);
		if (devInfo.length != 3) {
			throw new ServiceException("容器名异常");
		}
		ByReference devHandler = null;
		ByReference appHandler = null;
		ByReference conHandler = null;
		try {
			devHandler = openDevice(devInfo[0]);
			appHandler = openApplication(devInfo[1], devHandler);
			conHandler = openContainer(appHandler, devInfo[2]);
			// The hash is computed before the PIN check, so an unsupported RSA code fails without
			// using a PIN attempt.
			byte[] toBSign = getSourceSignDataByData(indata, signAlg, cert);
			logger.debug(new StringBuilder("待签名HASH(").append(DataUtil.bytes2HexStr(toBSign)).append(")").toString());
			byte[] signData = doSignData(conHandler, signAlg, toBSign, appHandler, pin);
			logger.debug(new StringBuilder("签名结果(").append(DataUtil.bytes2HexStr(signData)).append(")").toString());
			Map<String, Object> respParam = new HashMap<String, Object>();
			respParam.put("signature", new String(Base64.encode(signData)));
			return new Response(respParam);
		} finally {
			if (conHandler != null)
				closeContainerHandler(conHandler);
			if (appHandler != null)
				closeApplicationHandler(appHandler);
			if (devHandler != null)
				closeDevHandler(devHandler);
		}
	}

	/**
	 * Overloads that verify a file's contents or an in-memory array through the shared method
	 * below.
	 */
	private boolean verifyData(String alg, PublicKey pubKey, String file, byte[] signature) {
		return verifyData(alg, pubKey, file, null, signature);
	}

	private boolean verifyData(String alg, PublicKey pubKey, byte[] source, byte[] signature) {
		return verifyData(alg, pubKey, null, source, signature);
	}

	/**
	 * Verifies signature over the file, streamed in 1024-byte chunks, when file is non-null;
	 * otherwise over source. A mismatch returns false. Provider, key or I/O errors become
	 * ServiceException.
	 */
	private boolean verifyData(String alg, PublicKey pubKey, String file, byte[] source, byte[] signature) {
		try {
			Signature verifyObj = Signature.getInstance(alg, JCE);
			verifyObj.initVerify(pubKey);
			if (file != null) {
				BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file));
				int len = -1;
				byte[] buf = new byte[1024];
				while ((len = bis.read(buf, 0, buf.length)) != -1) {
					verifyObj.update(buf, 0, len);
				}
				bis.close();
			} else {
				verifyObj.update(source);
			}
			return verifyObj.verify(signature);
		} catch (Exception e) {
			throw new ServiceException(new StringBuilder("验证失败: ").append(e.getMessage()).toString());
		}
	}

	/**
	 * Verifies a Base64 signature over the text indata in software with the certificate's public
	 * key and throws if it does not match. The algorithm choice mirrors SOF_SignData.
	 */
	@Override
	public Response SOF_VerifySignedData(Map<String, Object> reqParam) {
		checkNulls(reqParam);
		String certStr = (String) reqParam.get("cert");
		String indata = (String) reqParam.get("indata");
		String signature = (String) reqParam.get("signature");
		if (StrUtils.isBlank(certStr) || StrUtils.isBlank(indata) || StrUtils.isBlank(signature)) {
			throw new ServiceException(ErrCode.SVS_ERR_IndataErr);
		}
		X509Certificate cert = null;
		try {
			cert = CertUtils.builder(Base64.decode(certStr));
		} catch (CertificateException e) {
			throw new ServiceException(new StringBuilder("构造用户证书失败: ").append(e.getMessage()).toString());
		}
		String alg = null;
		// RSA takes the thread's code or SHA-256 by default, and an RSA code other than the SHA-1
		// or SHA-256 one throws; non-RSA keys use SM3 with SM2.
		if (ALG_RSA.equalsIgnoreCase(cert.getPublicKey().getAlgorithm())) {
			Alg curAlg = threadlocal.get();
			if (curAlg == null || curAlg.getSignAlg() == 0) {
				alg = ALG_SIGN_SHA256;
			} else {
				if (curAlg.getSignAlg() == TYPE_ALG_SIGN_SHA1_RSA) {
					alg = ALG_SIGN_SHA1;
				} else if (curAlg.getSignAlg() == TYPE_ALG_SIGN_SHA256_RSA) {
					alg = ALG_SIGN_SHA256;
				} else {
					throw new ServiceException("不支持的算法调用");
				}
			}
		} else {
			alg = ALG_SIGN_SM3;
		}
		// indata is encoded with the platform default charset, as SOF_SignData does when hashing
		// it.
		if (!verifyData(alg, cert.getPublicKey(), indata.getBytes(), Base64.decode(signature))) {
			throw new ServiceException("验证签名失败");
		}
		return new Response();
	}

	/**
	 * Verifies the user PIN on the application, then has the container key sign toBSign and
	 * returns the signature. SM2 output is re-encoded as a DER SEQUENCE of two INTEGERs; RSA
	 * output is returned at the length the device reports.
	 */
	private byte[] doSignData(ByReference conHandler, int signAlg, byte[] toBSign, ByReference appHandler, String pin) {
		IntByReference ulRetryCount = new IntByReference();
		int ret = INSTANCE.SKF_VerifyPIN(useHandler(appHandler), GMApiLib.USER_TYPE, pin, ulRetryCount);
		if (ret != 0) {
			if (ret == GMApiLib.Err_PIN)
				throw new ServiceException(
						new StringBuilder("验证PIN码失败, 剩余次数: ").append(ulRetryCount.getValue()).toString());
			throw new ServiceException(new StringBuilder("验证PIN码失败:0x").append(Integer.toHexString(ret)).toString());
		}
		// One 512-byte output buffer for both branches; for RSA its capacity is passed in
		// signDataBufLen.
		byte[] signDataBuf = new byte[512];
		byte[] signData = null;
		if (signAlg == TYPE_ALG_SIGN_SM3_SM2) {
			ret = INSTANCE.SKF_ECCSignData(useHandler(conHandler), toBSign, toBSign.length, signDataBuf);
			if (ret != 0) {
				throw new ServiceException(new StringBuilder("SM2签名运算失败: ").append(Integer.toHexString(ret)).toString());
			}
			// Bytes 32..63 and 96..127 of the buffer are read as the two 32-byte signature values.
			// BigInteger with signum 1 keeps each value positive even when its top bit is set.
			DERInteger xDerInteger = new DERInteger(new BigInteger(1, Arrays.copyOfRange(signDataBuf, 32, 64)));
			DERInteger yDerInteger = new DERInteger(new BigInteger(1, Arrays.copyOfRange(signDataBuf, 96, 128)));
			ASN1EncodableVector vector = new ASN1EncodableVector();
			vector.add(xDerInteger);
			vector.add(yDerInteger);
			try {
				signData = (new DERSequence(vector)).getEncoded();
			} catch (IOException e) {
				throw new ServiceException("构造GM/T0009签名结构失败");
			}
		} else {
			IntByReference signDataBufLen = new IntByReference(512);
			ret = INSTANCE.SKF_RSASignData(useHandler(conHandler), toBSign, toBSign.length, signDataBuf, signDataBufLen);
			if (ret != 0) {
				throw new ServiceException(new StringBuilder("RSA签名运算失败: ").append(Integer.toHexString(ret)).toString());
			}
			// Only the reported number of bytes is kept, e.g. 256 for a 2048-bit key.
			signData = Arrays.copyOfRange(signDataBuf, 0, signDataBufLen.getValue());
		}
		return signData;
	}

	/**
	 * File version of SOF_SignData. It chooses the algorithm and signs on the device the same way,
	 * but streams the hash input from infile, which must exist.
	 */
	@Override
	public Response SOF_SignFile(Map<String, Object> reqParam) {
		checkNulls(reqParam);
		String containername = (String) reqParam.get("containername");
		String infile = (String) reqParam.get("infile");
		String pin = (String) reqParam.get("pin");
		if (StrUtils.isBlank(containername) || StrUtils.isBlank(infile) || StrUtils.isBlank(pin)) {
			throw new ServiceException(ErrCode.SVS_ERR_IndataErr);
		}
		// The existence check runs before the certificate export, so a missing file fails without
		// touching the device.
		File inFileObj = new File(infile);
		if (!inFileObj.exists()) {
			throw new ServiceException("文件不存在");
		}
		byte[] userCert = exportUserCert(containername, GMApiLib.TRUE);
		X509Certificate cert = null;
		try {
			cert = CertUtils.builder(userCert);
		} catch (CertificateException e) {
			throw new ServiceException(new StringBuilder("构造用户证书失败: ").append(e.getMessage()).toString());
		}
		int signAlg = 0;
		if (ALG_RSA.equalsIgnoreCase(cert.getPublicKey().getAlgorithm())) {
			Alg curAlg = threadlocal.get();
			if (curAlg == null || curAlg.getSignAlg() == 0)
				signAlg = TYPE_ALG_SIGN_SHA256_RSA;
			else
				signAlg = curAlg.getSignAlg();
		} else {
			signAlg = TYPE_ALG_SIGN_SM3_SM2;
		}

		String[] devInfo = containername.split(NAME_SPLIT_S);
		if (devInfo.length != 3) {
			throw new ServiceException("容器名异常");
		}
		ByReference devHandler = null;
		ByReference appHandler = null;
		ByReference conHandler = null;
		try {
			devHandler = openDevice(devInfo[0]);
			appHandler = openApplication(devInfo[1], devHandler);
			conHandler = openContainer(appHandler, devInfo[2]);

			byte[] toBSign = getSourceSignDataByFile(infile, signAlg, cert);
			byte[] signData = doSignData(conHandler, signAlg, toBSign, appHandler, pin);
			Map<String, Object> respParam = new HashMap<String, Object>();
			respParam.put("signature", new String(Base64.encode(signData)));
			return new Response(respParam);

		} finally {
			if (conHandler != null)
				closeContainerHandler(conHandler);
			if (appHandler != null)
				closeApplicationHandler(appHandler);
			if (devHandler != null)
				closeDevHandler(devHandler);
		}
	}

	/**
	 * File version of SOF_VerifySignedData; infile is streamed through the verifier with the same
	 * algorithm rules.
	 */
	@Override
	public Response SOF_VerifySignedFile(Map<String, Object> reqParam) {
		checkNulls(reqParam);
		String certStr = (String) reqParam.get("cert");
		String infile = (String) reqParam.get("infile");
		String signature = (String) reqParam.get("signature");
		if (StrUtils.isBlank(certStr) || StrUtils.isBlank(infile) || StrUtils.isBlank(signature)) {
			throw new ServiceException(ErrCode.SVS_ERR_IndataErr);
		}
		File inFileObj = new File(infile);
		if (!inFileObj.exists()) {
			throw new ServiceException("文件不存在");
		}
		X509Certificate cert = null;
		try {
			cert = CertUtils.builder(Base64.decode(certStr));
		} catch (CertificateException e) {
			throw new ServiceException(new StringBuilder("构造用户证书失败: ").append(e.getMessage()).toString());
		}
		String alg = null;
		if (ALG_RSA.equalsIgnoreCase(cert.getPublicKey().getAlgorithm())) {
			Alg curAlg = threadlocal.get();
			if (curAlg == null || curAlg.getSignAlg() == 0) {
				alg = ALG_SIGN_SHA256;
			} else {
				if (curAlg.getSignAlg() == TYPE_ALG_SIGN_SHA1_RSA) {
					alg = ALG_SIGN_SHA1;
				} else if (curAlg.getSignAlg() == TYPE_ALG_SIGN_SHA256_RSA) {
					alg = ALG_SIGN_SHA256;
				} else {
					throw new ServiceException("不支持的算法调用");
				}
			}
		} else {
			alg = ALG_SIGN_SM3;
		}
		if (!verifyData(alg, cert.getPublicKey(), infile, Base64.decode(signature))) {
			throw new ServiceException("验证签名失败");
		}
		return new Response();
	}

	/**
	 * Encrypts the text indata for the given certificate and returns the header plus ciphertext in
	 * Base64. Any failure inside encryptData, including key wrapping, is logged and rethrown as a
	 * ServiceException.
	 */
	@Override
	public Response SOF_EncryptData(Map<String, Object> reqParam) {
		checkNulls(reqParam);
		String certStr = (String) reqParam.get("cert");
		String indata = (String) reqParam.get("indata");
		if (StrUtils.isBlank(certStr) || StrUtils.isBlank(indata)) {
			throw new ServiceException(ErrCode.SVS_ERR_IndataErr);
		}
		X509Certificate cert = null;
		try {
			cert = CertUtils.builder(Base64.decode(certStr));
		} catch (CertificateException e) {
			throw new ServiceException(new StringBuilder("构造用户证书失败: ").append(e.getMessage()).toString());
		}
		try {
			// Uses the platform default charset; SOF_DecryptData turns the plaintext back into
			// text with the same default.
			byte[] encrypData = encryptData(cert, indata.getBytes());
			Map<String, Object> respParam = new HashMap<String, Object>();
			respParam.put("outdata", new String(Base64.encode(encrypData)));
			return new Response(respParam);
		} catch (Exception e) {
			logger.error(new StringBuilder("消息加密失败: ").append(e.getMessage()).toString(), e);
			throw new ServiceException(new StringBuilder("消息加密失败: ").append(e.getMessage()).toString());
		}
	}

	/**
	 * In-memory input returns the plaintext; file input writes outfile and returns null. Both go
	 * through decryptCommon.
	 */
	private byte[] decryptData(String containername, byte[] inData, String pin) {
		return decryptCommon(containername, null, null, inData, pin);
	}

	private void decryptFile(String containername, String infile, String outfile, String pin) {
		decryptCommon(containername, infile, outfile, null, pin);
	}

	/**
	 * The header is parsed before the device is opened, so malformed input fails without using a
	 * PIN attempt. All device handles are closed before the content itself is decrypted.
	 */
	private byte[] decryptCommon(String containername, String infile, String outfile, byte[] inData, String pin) {
		// 1.解析消息头，获取加密密文，算法OID
		// 2.提取密文，并进行解密，获取会话密钥
		// 3.使用会话密钥进行解密，获得原文

		String[] devInfo = containername.split(NAME_SPLIT_S);
		if (devInfo.length != 3) {
			throw new ServiceException("容器名异常");
		}
		EncDataObj encDataObj = null;
		try {
			// In-memory input is scanned in full. For a file only its first DEAL_SIZE bytes are
			// scanned, so the header must end within them.
			if (inData != null) {
				encDataObj = readDer(inData, inData.length);
			} else {
				encDataObj = readDer(infile);
			}
		} catch (Exception e) {
			throw new ServiceException(new StringBuilder("解析加密头失败: ").append(e.getMessage()).toString());
		}
		// A header with no OCTET STRING has no wrapped key to recover.
		if (encDataObj.encKeyData == null) {
			throw new ServiceException("解析加密头，获取密钥密文失败");
		}
		int encKeyLen = encDataObj.encKeyData.length;
		logger.debug(new StringBuilder("加密密文长度: ").append(encKeyLen).toString());
		String alg = null;
		byte[] pChiper = null;
		// The wrapped key length picks the algorithm. A multiple of 128 bytes, e.g. 128 or 256, is
		// treated as RSA-wrapped with 3DES content; any other length is treated as SM2-wrapped
		// with SM4 content.
		if (encKeyLen % 128 == 0) {
			// RSA
			alg = ALG_ENC_3DES;
			pChiper = encDataObj.encKeyData;
		} else {
			// SM2
			alg = ALG_ENC_SM4;
			byte[] x = null, y = null, cBytes = null, mBytes = null;
			// SM2-wrapped keys come in two shapes: 112 raw bytes, or a DER SEQUENCE that is parsed
			// here.
			if (encKeyLen != 112) {
				DERSequence seq = null;
				try {
					ASN1InputStream ais = new ASN1InputStream(encDataObj.encKeyData);
					seq = (DERSequence) ais.readObject();
					ais.close();
				} catch (Exception e) {
					throw new ServiceException("read byte to der error");
				}
				Enumeration<?> objects = seq.getObjects();
				while (objects.hasMoreElements()) {
					Object ojb = objects.nextElement();
					String objName = ojb.getClass().getSimpleName();
					// Elements are told apart by class name. The first INTEGER becomes x and the
					// second y; the first OCTET STRING becomes mBytes and the second cBytes,
					// matching the x, y, m, c order sm2Encrypt writes.
					if ("DERInteger".equals(objName)) {
						byte[] val = ((DERInteger) ojb).getValue().toByteArray();
						// toByteArray adds a leading sign byte when a 32-byte value has its top
						// bit set; dropping it restores the 32-byte coordinate.
						if (val.length == 33) {
							val = Arrays.copyOfRange(val, 1, val.length);
						}
						if (x == null)
							x = val;
						else
							y = val;
					} else if ("DEROctetString".equals(objName)) {
						if (mBytes == null)
							mBytes = ((DEROctetString) ojb).getOctets();
						else
							cBytes = ((DEROctetString) ojb).getOctets();
					}
				}
			} else {
				// The raw form is x (32) | y (32) | c | m (32). For 112 bytes, c is 112 - 96 = 16
				// bytes at offset 64, and m starts at 112 - 32 = 80.
				try {
					x = ByteUtil.subbytes(encDataObj.encKeyData, 0, 32);
					y = ByteUtil.subbytes(encDataObj.encKeyData, 32, 32);
					cBytes = ByteUtil.subbytes(encDataObj.encKeyData, 64, encKeyLen - 96);
					mBytes = ByteUtil.subbytes(encDataObj.encKeyData, encKeyLen - 32, 32);
				} catch (Exception e) {
				}
			}
			// Assembles the buffer for SKFEX_ECCDecrypt: x and y each left-padded to 64 bytes,
			// then m, then a fixed four-byte field, then c. A 32-byte x gets 32 zero bytes in
			// front of it.
			pChiper = catByteData(new byte[64 - x.length], x, new byte[64 - y.length], y, mBytes, new byte[] { 0x10, 0x00, 0x00, 0x00 },
					cBytes);
		}
		byte[] key = null;
		// 解密密钥
		ByReference devHandler = null;
		ByReference appHandler = null;
		ByReference conHandler = null;
		try {
			devHandler = openDevice(devInfo[0]);
			appHandler = openApplication(devInfo[1], devHandler);
			conHandler = openContainer(appHandler, devInfo[2]);
			IntByReference ulRetryCount = new IntByReference();
			// The user PIN is checked on the application handle before the container's private key
			// is used.
			int ret = INSTANCE.SKF_VerifyPIN(useHandler(appHandler), GMApiLib.USER_TYPE, pin, ulRetryCount);
			if (ret != 0) {
				if (ret == GMApiLib.Err_PIN) {
					throw new ServiceException(new StringBuilder("验证PIN码失败, 剩余次数: ").append(ulRetryCount.getValue())
							.toString());
				}
				throw new ServiceException(new StringBuilder("验证PIN码失败:0x").append(Integer.toHexString(ret))
						.toString());
			}
			logger.debug("验证口令成功");
			byte[] keyBuf = new byte[512];
			IntByReference keyBufLen = new IntByReference(512);
			logger.debug(new StringBuilder("加密算法: ").append(alg).toString());
			logger.debug(new StringBuilder("密钥密文: ").append(DataUtil.bytes2HexStr(pChiper)).toString());
			if (ALG_ENC_SM4.equals(alg)) {
				// keyBufLen passes the 512-byte capacity in and is read afterward as the length of
				// the recovered block.
				ret = INSTANCE.SKFEX_ECCDecrypt(useHandler(conHandler), 1, pChiper, keyBuf, keyBufLen);
			} else {
				ret = INSTANCE.SKFEX_RSADecrypt(useHandler(conHandler), pChiper, pChiper.length, keyBuf, keyBufLen, 1);
			}
			if (ret != 0) {
				throw new ServiceException(new StringBuilder("解密会话密钥失败: 0x").append(Integer.toHexString(ret))
						.toString());
			}
			if (ALG_ENC_SM4.equals(alg)) {
				key = Arrays.copyOfRange(keyBuf, 0, keyBufLen.getValue());
			} else {
				// The RSA result is checked as a PKCS#1 v1.5 encryption block. It must begin with
				// 0x00 0x02, padding runs up to a zero byte, and the session key follows that
				// zero.
				if (keyBuf[0] != 0x00 || keyBuf[1] != 0x02) {
					throw new ServiceException("RSA私钥解密失败");
				}
				// Looks for the separator from index 2. E.g. a 128-byte block with its zero at
				// index 103 yields the 24 bytes from 104 to 127 as the 3DES key.
				int index = 2;
				for (; index < keyBufLen.getValue(); index++) {
					if (keyBuf[index] == 0x00)
						break;
				}
				logger.debug(new StringBuilder("find 0x00 index: ").append(index).append(", keyBufLen: ")
						.append(keyBufLen.getValue()).toString());
				// With no zero byte before the end there is no key to extract, so decryption stops
				// here.
				if (index == keyBufLen.getValue())
					throw new ServiceException("RSA私钥解密失败:找不到解密标记");
				key = Arrays.copyOfRange(keyBuf, index + 1, keyBufLen.getValue());
			}
		} finally {
			if (conHandler != null)
				closeContainerHandler(conHandler);
			if (appHandler != null)
				closeApplicationHandler(appHandler);
			if (devHandler != null)
				closeDevHandler(devHandler);
		}
		if (key == null) {
			throw new ServiceException("解密会话密钥失败");
		}
		// From here on the work is software decryption with the recovered key; the device is
		// already closed.
		try {
			SecretKey secretKey = new SecretKeySpec(key, alg);
			// Uses the same transformation that encryptCommon used: the algorithm chosen above
			// plus CBC with PKCS5 padding, and the IV taken from the header.
			Cipher cipher = Cipher.getInstance(new StringBuilder(alg).append(ALG_ENC_COMM).toString(), JCE);
			IvParameterSpec ivObj = new IvParameterSpec(encDataObj.ivData);
			cipher.init(Cipher.DECRYPT_MODE, secretKey, ivObj);
			// Decrypts from encDataOffset to the end of inData. catByteData skips a null update
			// result.
			if (inData != null) {
				return catByteData(cipher.update(inData, encDataObj.encDataOffset, inData.length - encDataObj.encDataOffset),
						cipher.doFinal());
			} else {
				BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(new File(outfile)));
				BufferedInputStream bi = new BufferedInputStream(new FileInputStream(infile));
				// skip moves past the header so the stream starts at the first ciphertext byte.
				// The file is then decrypted in DEAL_SIZE chunks, and the last padded block is
				// handled by doFinal.
				bi.skip(encDataObj.encDataOffset);
				byte[] data = new byte[DEAL_SIZE];
				byte[] out = null;
				int len = -1;
				while ((len = bi.read(data, 0, data.length)) != -1) {
					out = cipher.update(data, 0, len);
					if (out != null) {
						bos.write(out, 0, out.length);
						bos.flush();
					}
				}
				bi.close();
				out = cipher.doFinal();
				if (out != null) {
					bos.write(out, 0, out.length);
					bos.flush();
				}
				bos.close();
			}
		} catch (Exception e) {
			throw new ServiceException(new StringBuilder("解密密文数据失败: ").append(e.getMessage()).toString());
		}
		// Reached after file decryption, whose output has already gone to outfile.
		return null;
	}

	/**
	 * Decrypts a Base64 envelope with the container's encryption key after a PIN check and returns
	 * the plaintext as text.
	 */
	@Override
	public Response SOF_DecryptData(Map<String, Object> reqParam) {
		checkNulls(reqParam);
		String containername = (String) reqParam.get("containername");
		String indataStr = (String) reqParam.get("indata");
		String pin = (String) reqParam.get("pin");
		if (StrUtils.isBlank(containername) || StrUtils.isBlank(indataStr) || StrUtils.isBlank(pin)) {
			throw new ServiceException(ErrCode.SVS_ERR_IndataErr);
		}
		byte[] indata = null;
		try {
			indata = Base64.decode(indataStr);
		} catch (Exception e) {
			throw new ServiceException("原文数据非Base64编码格式");
		}
		byte[] source = decryptData(containername, indata, pin);
		Map<String, Object> respParam = new HashMap<String, Object>();
		// Decodes with the platform default charset, the counterpart of the getBytes call in
		// SOF_EncryptData.
		respParam.put("outdata", new String(source));
		return new Response(respParam);
	}

	/**
	 * Encodes a DER length. A value below 128 takes one byte. A larger value takes 0x80 plus the
	 * count of length bytes, followed by those bytes big-endian; e.g. 300 is hex '12c', padded to
	 * '012c', which is two bytes, so the result is 82 01 2C.
	 */
	private byte[] getLlen(long len) {
		if (len < 128)
			return new byte[] { (byte) len };

		int lVal = 0;
		String hexStr1 = Long.toHexString(len);
		if (hexStr1.length() % 2 != 0) {
			hexStr1 = new StringBuilder("0").append(hexStr1).toString();
		}

		lVal = hexStr1.length() / 2;

		int lSign = 0x80 + lVal;
		String hexStr2 = Integer.toHexString(lSign);
		if (hexStr2.length() % 2 != 0) {
			hexStr2 = new StringBuilder("0").append(hexStr2).toString();
		}
		return DataUtil.hexStr2Bytes(new StringBuilder().append(hexStr2).append(hexStr1).toString());
	}

	/**
	 * sm2公钥加密
	 */
	private static byte[] sm2Encrypt(PublicKey publicKey, byte[] input)
			throws InvalidKeyException, InvalidCipherTextException {
		if (publicKey instanceof JCESM2PublicKey) {
			CipherParameters param = SM2Util
					.generatePublicKeyParameter((JCESM2PublicKey) publicKey);
			AsymmetricBlockCipher cipher = new SM2EncryptEngine();
			cipher.init(false, param);
			// The engine's ciphertext is decoded into x, y, m and c and re-encoded as a DER
			// SEQUENCE of two INTEGERs and two OCTET STRINGs in that order, the form decryptCommon
			// parses. If decoding or encoding throws, the engine output is returned as it is.
			byte[] output = cipher.processBlock(input, 0, input.length);
			try {
				SM2refCipher refCipher = new SM2refCipher();
				refCipher.decode(output);
				DERInteger x = new DERInteger(new BigInteger(1, refCipher.getX()));
				DERInteger y = new DERInteger(new BigInteger(1, refCipher.getY()));
				DEROctetString m = new DEROctetString(refCipher.getM());
				DEROctetString c = new DEROctetString(refCipher.getC());
				ASN1EncodableVector aev = new ASN1EncodableVector();
				aev.add(x);
				aev.add(y);
				aev.add(m);
				aev.add(c);
				DERSequence seq = new DERSequence(aev);
				output = seq.getDEREncoded();
			} catch (Exception e) {
			}
			return output;
		}
		throw new InvalidKeyException("unknown key type passed to SM2");
	}

	/**
	 * Builds the recipient identifier from the certificate's subject key identifier. When that
	 * extension is absent it uses a 20-byte SHA-1 of the public key bits.
	 */
	private static final RecipientIdentifier buildRecipientKeyIdentifier(X509Certificate cert) {
		// 获取并拷贝SubjectKeyIdentifier，不存在时用公钥的SHA1值
		byte[] keyIdentifier = cert.getExtensionValue(X509Extensions.SubjectKeyIdentifier.getId());
		if (keyIdentifier == null) {
			keyIdentifier = new byte[20];
			try {
				byte[] encoding = cert.getPublicKey().getEncoded();
				SubjectPublicKeyInfo subjectPublicKeyInfo = new SubjectPublicKeyInfo(
						(ASN1Sequence) new ASN1InputStream(encoding).readObject());
				SHA1Digest sha1Digest = new SHA1Digest();
				// Only the contents of the public key bit string are hashed, not the whole
				// SubjectPublicKeyInfo.
				encoding = subjectPublicKeyInfo.getPublicKeyData().getBytes();
				sha1Digest.update(encoding, 0, encoding.length);
				sha1Digest.doFinal(keyIdentifier, 0);
			} catch (IOException e) {
				throw new IllegalArgumentException(e);
			}
		} else {
			// getExtensionValue wraps the identifier's own OCTET STRING in another OCTET STRING.
			// Dropping 4 bytes removes both tag and length pairs when each length fits in one
			// byte, so e.g. 24 bytes give a 20-byte identifier.
			keyIdentifier = ByteUtil.subbytes(keyIdentifier, 4, keyIdentifier.length - 4);
		}
		return new RecipientIdentifier(new DEROctetString(keyIdentifier));
	}

	/**
	 * Wraps one key-transport recipient in a DER SET: the identifier, an algorithm identifier of
	 * encOID with NULL parameters, and the wrapped key. The SET becomes the recipientInfos part of
	 * the header.
	 */
	private static final DERSet buildRecipientInfos(X509Certificate cert, DERObjectIdentifier encOID,
			byte[] encryptedKey) {
		RecipientIdentifier rid = buildRecipientKeyIdentifier(cert);
		RecipientInfo recipientInfo = new RecipientInfo(new KeyTransRecipientInfo(rid, new AlgorithmIdentifier(encOID,
				DERNull.INSTANCE), new DEROctetString(encryptedKey)));
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(recipientInfo);
		return new DERSet(v);
	}

	/**
	 * Wraps input with PKCS#1 v1.5 encryption through Bouncy Castle's blinded RSA engine; a key
	 * that is not an RSAPublicKey throws InvalidKeyException.
	 */
	private static byte[] rsaEncrypt(PublicKey publicKey, byte[] input) throws Exception {
		if (publicKey instanceof RSAPublicKey) {
			RSAKeyParameters parameters = RSAUtil.generatePublicKeyParameter((RSAPublicKey) publicKey);
			AsymmetricBlockCipher cipher = new PKCS1Encoding(new RSABlindedEngine());
			cipher.init(true, parameters);
			return cipher.processBlock(input, 0, input.length);
		}
		throw new InvalidKeyException("unknown key type passed to RSA");
	}

	/**
	 * Joins the arrays in order and skips nulls. Cipher.update can return null when it has no
	 * output yet, and such results are dropped here instead of failing.
	 */
	private byte[] catByteData(byte[]... args) {
		ByteArrayOutputStream bao = new ByteArrayOutputStream();
		for (byte[] tmp : args) {
			if (tmp == null)
				continue;
			try {
				bao.write(tmp);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return bao.toByteArray();
	}

	/**
	 * Builds the envelope's DER header but stops right after the length of the encrypted content,
	 * so the ciphertext can be appended or streamed after it. Each enclosing length also counts
	 * inDataLen, so the finished message is consistent only if the ciphertext is exactly that
	 * long.
	 */
	private byte[] getMessageHeader(X509Certificate cert, long inDataLen, byte[] iv, byte[] key) throws Exception {
		// 构造数字信封消息头(ContentInfo/EnvelopedData)，密文内容只写入类型和长度，实际密文紧随其后
		int certType = 0;
		// An exact, case-sensitive match on 'RSA'; any other key algorithm is handled as SM2.
		if (ALG_RSA.equals(cert.getPublicKey().getAlgorithm())) {
			certType = 1;
		} else {
			certType = 2;
		}

		// PKCS5填充总会补1到一个分组长度的字节：3DES分组8字节，SM4分组16字节
		int blockSize = certType == 1 ? 8 : 16;
		// Predicts the ciphertext length after PKCS5 padding, which adds 1 to blockSize bytes.
		// With SM4, 20 bytes become 20 + (16 - 4) = 32, and 32 bytes become 48 because a whole
		// padding block is added; with 3DES, 20 bytes become 24.
		inDataLen += blockSize - inDataLen % blockSize;

		// Length field of the content tagged TYPE_SPECIFIC_2. Those content bytes are not in any
		// array here; they follow the header.
		byte[] encDataLenDer = getLlen(inDataLen);

		byte[] encIdent = null;
		byte[] encAlg = null;
		byte[] encryptKey = null;
		byte[] reciver = null;
		byte[] objIdent = null;
		if (certType == 1) {
			// The session key is wrapped with the recipient's public key. The content type, the
			// algorithm identifier carrying the IV, and the recipient set are then chosen per key
			// type.
			encryptKey = rsaEncrypt(cert.getPublicKey(), key);

			encIdent = CMSObjectIdentifiers.data.getDEREncoded();
			encAlg = new AlgorithmIdentifier(PKCSObjectIdentifiers.des_EDE3_CBC, new DEROctetString(iv))
					.getDEREncoded();
			reciver = buildRecipientInfos(cert, PKCSObjectIdentifiers.rsaEncryption, encryptKey).getDEREncoded();
			objIdent = IDENT_RSA;
		} else {
			encryptKey = sm2Encrypt(cert.getPublicKey(), key);
			encIdent = CMSObjectIdentifiers.gm_data.getDEREncoded();
			encAlg = new AlgorithmIdentifier(GBObjectIdentifiers.sm4, new DEROctetString(iv)).getDEREncoded();
			reciver = buildRecipientInfos(cert, GBObjectIdentifiers.sm2_3, encryptKey).getDEREncoded();
			objIdent = IDENT_SM2;
		}

		// Innermost sequence: content type, algorithm identifier, then the TYPE_SPECIFIC_2 tag and
		// its length. Its length is the sum of those parts plus inDataLen, where the 1 counts the
		// tag byte.
		byte[] encSque = catByteData(TYPE_SEQUENCE,
				getLlen(encIdent.length + encAlg.length + 1 + encDataLenDer.length + inDataLen), encIdent, encAlg,
				TYPE_SPECIFIC_2, encDataLenDer);

		// Next level out: version, recipient set and the content sequence, again counting the
		// ciphertext that follows.
		byte[] sequence = catByteData(TYPE_SEQUENCE, getLlen(VERSION_DER.length + reciver.length + encSque.length
				+ inDataLen), VERSION_DER, reciver, encSque);

		// Context tag around that sequence; its length is the sequence bytes plus the ciphertext.
		byte[] seqSpecific = catByteData(TYPE_SPECIFIC_1, getLlen(sequence.length + inDataLen), sequence);

		// Outermost sequence: the type identifier and the tagged content, with the ciphertext
		// counted once more.
		return catByteData(TYPE_SEQUENCE, getLlen(objIdent.length + seqSpecific.length + inDataLen),
				objIdent, seqSpecific);
	}

	/**
	 * In-memory input returns the whole message; file input writes outfile and returns null. Both
	 * go through encryptCommon.
	 */
	private byte[] encryptData(X509Certificate cert, byte[] indata) throws Exception {
		return encryptCommon(cert, null, null, indata);
	}

	private void encryptFile(X509Certificate cert, String infile, String outfile) throws Exception {
		encryptCommon(cert, infile, outfile, null);
	}

	/**
	 * Creates a random session key and IV, sets up the CBC cipher, and emits the getMessageHeader
	 * output followed by the ciphertext. RSA certificates get a 24-byte 3DES key and an 8-byte IV;
	 * all others get a 16-byte SM4 key and a 16-byte IV.
	 */
	private byte[] encryptCommon(X509Certificate cert, String infile, String outfile, byte[] indata) throws Exception {
		// 1.构造会话密钥
		// 2.使用用户公钥加密会话密钥
		// 3.使用加密算法加密数据
		// 4.构造密文头
		String alg = null;
		byte[] iv = null;
		byte[] key = null;
		// Uses the same case-sensitive 'RSA' test as getMessageHeader, so the header's block size
		// and identifiers match the cipher used here.
		if (ALG_RSA.equals(cert.getPublicKey().getAlgorithm())) {
			alg = ALG_ENC_3DES;
			iv = new byte[8];
			key = new byte[24];
			secureRandom.nextBytes(iv);
			secureRandom.nextBytes(key);
		} else {
			alg = ALG_ENC_SM4;
			iv = new byte[16];
			key = new byte[16];
			secureRandom.nextBytes(iv);
			secureRandom.nextBytes(key);
		}
		SecretKey secretKey = new SecretKeySpec(key, alg);
		Cipher cipher = Cipher.getInstance(new StringBuilder(alg).append(ALG_ENC_COMM).toString(), JCE);
		IvParameterSpec ivObj = new IvParameterSpec(iv);
		cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivObj);

		byte[] header = null;
		byte[] out = null;

		// The header is computed from indata.length before encryption and concatenated in front of
		// the update and doFinal output.
		if (indata != null) {
			header = getMessageHeader(cert, indata.length, iv, key);
			return catByteData(header, cipher.update(indata, 0, indata.length), cipher.doFinal());
		}

		File infileObj = new File(infile);
		BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(outfile));
		// The header needs the plaintext size up front, so it uses the file length before reading.
		// The file must keep that length while it is encrypted.
		header = getMessageHeader(cert, infileObj.length(), iv, key);
		bos.write(header);
		bos.flush();
		BufferedInputStream bi = new BufferedInputStream(new FileInputStream(infile));
		byte[] data = new byte[DEAL_SIZE];
		int len = -1;
		while ((len = bi.read(data, 0, data.length)) != -1) {
			out = cipher.update(data, 0, len);
			if (out != null) {
				bos.write(out, 0, out.length);
				bos.flush();
			}
		}
		bi.close();
		out = cipher.doFinal();
		if (out != null) {
			bos.write(out, 0, out.length);
			bos.flush();
		}
		bos.close();
		return null;
	}

	/**
	 * Set by nextDer when it steps over the first 0x80 element and reset at the start of each
	 * readDer. Before it is set, a 0x80 element is skipped as a primitive; after it is set, a 0x80
	 * element is entered like a container, which is how readDer finds where the ciphertext starts.
	 */
	private boolean isFind;

	/**
	 * Copies the content of the element whose tag is at offset and handles both the short and the
	 * long DER length forms.
	 */
	private byte[] getContent(byte[] data, int offset) {
		byte[] result = null;
		int contentLen = data[offset + 1];
		int copyOffset = 0;
		// Short form: the length byte is the size, e.g. 0x14 copies 20 bytes starting at offset +
		// 2.
		if (contentLen > 0 && contentLen < 128) {
			result = new byte[contentLen];
			copyOffset = offset + 2;
		} else {
			// Long form: the low bits give the number of length bytes, which are read big-endian;
			// e.g. 82 01 00 means 256 bytes starting at offset + 4.
			int lenNum = (data[offset + 1] & 0xFF) - 0x80;
			contentLen = Integer.parseInt(DataUtil.bytes2HexStr(data, offset + 2, lenNum), 16);
			result = new byte[contentLen];
			copyOffset = offset + 2 + lenNum;
		}
		System.arraycopy(data, copyOffset, result, 0, contentLen);
		return result;
	}

	/**
	 * Returns the next scan position from the element at offset. Containers (0x30, 0xA0, 0x31, and
	 * 0x80 once isFind is set) are entered by skipping only their tag and length; other elements
	 * are skipped whole. Returns -1 when fewer than two bytes remain.
	 */
	private int nextDer(byte[] data, int offset) {
		if (offset + 1 + 1 > data.length)
			return -1;

		// A zero length byte, such as the 05 00 of an empty NULL, is skipped as its two header
		// bytes.
		if (data[offset + 1] == 0x00) {
			return offset + 1 + 1;
		}

		int type = data[offset] & 0xFF;
		if (type == 0x30 || type == 0xA0 || type == 0x31 || (type == 0x80 && isFind)) {
			// For a container with a short-form length the content starts two bytes on; a
			// long-form length adds its count of length bytes, so 30 82 xx xx starts the content
			// at offset + 4.
			if (data[offset + 1] > 0 && data[offset + 1] < 128) {
				return offset + 1 + 1;
			}
			return offset + 1 + 1 + (data[offset + 1] & 0x7F);
		}
		// A short-form primitive is skipped whole, e.g. 04 10 plus 16 bytes moves 18 bytes on; the
		// first 0x80 skipped this way sets isFind.
		if (data[offset + 1] > 0 && data[offset + 1] < 128) {
			if (type == 0x80 && !isFind)
				isFind = true;
			return offset + 1 + 1 + data[offset + 1];
		} else {
			// A long-form primitive skips the tag, the length bytes and the content, e.g. 04 81 80
			// plus 128 bytes moves 131 bytes on.
			int lenNum = data[offset + 1] & 0x7F;
			if (offset + 1 + 1 + lenNum > data.length)
				return -(data.length - offset);
			int contentLen = Integer.parseInt(DataUtil.bytes2HexStr(data, offset + 2, lenNum), 16);
			return offset + 1 + 1 + lenNum + contentLen;
		}
	}

	/**
	 * Walks the header with nextDer and checks the tag at each new position. The first 0x80 gives
	 * certInfo, and OCTET STRINGs give the wrapped key and then the IV. A 0x80 seen after isFind
	 * marks the ciphertext, and its content offset is returned. For a getMessageHeader header the
	 * walk enters the outer sequences and skips the identifiers and versions. It records the
	 * recipient identifier, steps over the algorithm NULL, takes the wrapped key, then the IV
	 * inside the content algorithm, and stops at the content tag.
	 */
	private EncDataObj readDer(byte[] inData, int inDataLen) {
		// Reset so a previous scan does not change how this one treats 0x80 elements.
		isFind = false;
		int offset = 0;
		int nextOffset = 0;
		EncDataObj retObj = new EncDataObj();
		do {
			nextOffset = nextDer(inData, offset);
			int type = inData[nextOffset] & 0xFF;
			if (type == 0x80 && !isFind) {
				retObj.certInfo = getContent(inData, nextOffset);
			}
			if (type == 0x04) {
				if (retObj.encKeyData == null) {
					retObj.encKeyData = getContent(inData, nextOffset);
				} else {
					retObj.ivData = getContent(inData, nextOffset);
				}
			}
			// nextDer now treats this 0x80 as a container and returns the offset just past its tag
			// and length, which is the first ciphertext byte.
			if (type == 0x80 && isFind) {
				retObj.encDataOffset = nextDer(inData, nextOffset);
				return retObj;
			}
			offset = nextOffset;
		} while (offset < inDataLen);
		return retObj;
	}

	/**
	 * Reads at most DEAL_SIZE bytes from the start of the file and scans those bytes alone.
	 */
	private EncDataObj readDer(String inPath) throws Exception {
		BufferedInputStream bis = new BufferedInputStream(new FileInputStream(new File(inPath)));
		byte[] dataBuf = new byte[DEAL_SIZE];
		int dataBufLen = -1;
		// dataBufLen caps the scan at the number of bytes that one read returned.
		dataBufLen = bis.read(dataBuf, 0, DEAL_SIZE);
		bis.close();
		return readDer(dataBuf, dataBufLen);
	}

	/**
	 * Encrypts infile into outfile for the given certificate, in the same header-plus-ciphertext
	 * layout that SOF_EncryptData returns. Encryption and file errors are rethrown as
	 * ServiceException.
	 */
	@Override
	public Response SOF_EncryptFile(Map<String, Object> reqParam) {
		checkNulls(reqParam);
		String certStr = (String) reqParam.get("cert");
		String infile = (String) reqParam.get("infile");
		String outfile = (String) reqParam.get("outfile");
		if (StrUtils.isBlank(certStr) || StrUtils.isBlank(infile) || StrUtils.isBlank(outfile)) {
			throw new ServiceException(ErrCode.SVS_ERR_IndataErr);
		}
		File infileObj = new File(infile);
		if (!infileObj.exists()) {
			throw new ServiceException("文件不存在");
		}
		X509Certificate cert = null;
		try {
			cert = CertUtils.builder(Base64.decode(certStr));
		} catch (CertificateException e) {
			throw new ServiceException(new StringBuilder("构造用户证书失败: ").append(e.getMessage()).toString());
		}
		try {
			encryptFile(cert, infile, outfile);
			return new Response();
		} catch (Exception e) {
			throw new ServiceException(new StringBuilder("文件加密失败: ").append(e.getMessage()).toString());
		}
	}

	/**
	 * Decrypts an envelope file written by SOF_EncryptFile into outfile with the container's key
	 * after a PIN check.
	 */
	@Override
	public Response SOF_DecryptFile(Map<String, Object> reqParam) {
		checkNulls(reqParam);
		String containername = (String) reqParam.get("containername");
		String infile = (String) reqParam.get("infile");
		String outfile = (String) reqParam.get("outfile");
		String pin = (String) reqParam.get("pin");
		if (StrUtils.isBlank(containername) || StrUtils.isBlank(infile) || StrUtils.isBlank(outfile)
				|| StrUtils.isBlank(pin)) {
			throw new ServiceException(ErrCode.SVS_ERR_IndataErr);
		}
		File infileObj = new File(infile);
		if (!infileObj.exists()) {
			throw new ServiceException("文件不存在");
		}
		decryptFile(containername, infile, outfile, pin);
		return new Response();
	}

	/**
	 * Signs indata on the device and wraps the signature, the signer certificate and, optionally,
	 * the text in a CMS signed-data structure returned in Base64. type TYPE_P7_SOURCE embeds the
	 * original text and TYPE_P7_NO_SOUCE leaves it out.
	 */
	@Override
	public Response SOF_SignMessage(Map<String, Object> reqParam) {
		checkNulls(reqParam);
		String containername = (String) reqParam.get("containername");
		String indata = (String) reqParam.get("indata");
		String typeStr = (String) reqParam.get("type");
		String pin = (String) reqParam.get("pin");
		if (StrUtils.isBlank(containername) || StrUtils.isBlank(indata) || !StrUtils.isInteger(typeStr)
				|| StrUtils.isBlank(pin)) {
			throw new ServiceException(ErrCode.SVS_ERR_IndataErr);
		}
		String[] devInfo = containername.split(NAME_SPLIT_S);
		if (devInfo.length != 3) {
			throw new ServiceException("容器名异常");
		}
		int type = Integer.parseInt(typeStr);
		if (type != TYPE_P7_NO_SOUCE && type != TYPE_P7_SOURCE) {
			throw new ServiceException("是否带原文类型非字典值");
		}
		// Any type other than the two accepted values was rejected above, so false here means the
		// detached form.
		boolean encapsulate = (type == TYPE_P7_SOURCE ? true : false);

		// 生成消息签名结构
		byte[] userCert = exportUserCert(containername, GMApiLib.TRUE);
		X509Certificate cert = null;
		try {
			cert = CertUtils.builder(userCert);
		} catch (CertificateException e) {
			throw new ServiceException(new StringBuilder("构造用户证书失败: ").append(e.getMessage()).toString());
		}
		String digestOid = null;
		String contentType = null;
		int signAlg = 0;
		// RSA uses the DATA content type with the thread's code, and a SHA-1 digest only for the
		// SHA-1 code, SHA-256 otherwise. SM2 uses GM_DATA with SM3.
		if (ALG_RSA.equalsIgnoreCase(cert.getPublicKey().getAlgorithm())) {
			contentType = CMSSignedGenerator.DATA;
			Alg curAlg = threadlocal.get();
			if (curAlg == null || curAlg.getSignAlg() == 0) {
				signAlg = TYPE_ALG_SIGN_SHA256_RSA;
				digestOid = CMSSignedGenerator.DIGEST_SHA256;
			} else {
				signAlg = curAlg.getSignAlg();
				if (signAlg == TYPE_ALG_SIGN_SHA1_RSA) {
					digestOid = CMSSignedGenerator.DIGEST_SHA1;
				} else {
					digestOid = CMSSignedGenerator.DIGEST_SHA256;
				}
			}
		} else {
			contentType = CMSSignedGenerator.GM_DATA;
			signAlg = TYPE_ALG_SIGN_SM3_SM2;
			digestOid = CMSSignedGenerator.DIGEST_SM3;
		}

		byte[] signData = null;

		ByReference devHandler = null;
		ByReference appHandler = null;
		ByReference conHandler = null;
		try {
			devHandler = openDevice(devInfo[0]);
			appHandler = openApplication(devInfo[1], devHandler);
			conHandler = openContainer(appHandler, devInfo[2]);
			byte[] toBSign = getSourceSignDataByData(indata, signAlg, cert);
			signData = doSignData(conHandler, signAlg, toBSign, appHandler, pin);
		} finally {
			if (conHandler != null)
				closeContainerHandler(conHandler);
			if (appHandler != null)
				closeApplicationHandler(appHandler);
			if (devHandler != null)
				closeDevHandler(devHandler);
		}

		// The device step is over and its handles are closed; the CMS structure is built in
		// software.
		byte[] result = null;
		// The device signature and the original bytes go to the generator together through
		// CMSProcessableExSign.
		CMSProcessableExSign content = new CMSProcessableExSign(signData, indata.getBytes());
		CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
		// Registers the signing certificate with the chosen digest OID; the same certificate is
		// added to the output's certificate set below.
		gen.addSigner(cert, digestOid, null, null);
		ArrayList<X509Certificate> certList = new ArrayList<X509Certificate>();
		certList.add(cert);
		try {
			CertStore certs = CertStore.getInstance(P7_COLLECTION, new CollectionCertStoreParameters(certList), JCE);
			gen.addCertificatesAndCRLs(certs);
			// encapsulate decides whether the indata bytes are placed inside the output; the
			// content info is returned DER-encoded.
			result = gen.generate(contentType, content, encapsulate, JCE).getContentInfo().getDEREncoded();
		} catch (Exception e) {
			throw new ServiceException(new StringBuilder("构建P7消息签名信封失败: ").append(e.getMessage()).toString());
		}
		Map<String, Object> respParam = new HashMap<String, Object>();
		respParam.put("signature", new String(Base64.encode(result)));
		return new Response(respParam);
	}

	/**
	 * Verifies a Base64 CMS signed message. For each signer, the matching certificate is taken
	 * from the message, checked for current validity and used to verify. The first failure ends
	 * the loop and throws.
	 */
	@Override
	public Response SOF_VerifySignedMessage(Map<String, Object> reqParam) {
		checkNulls(reqParam);
		String messagedata = (String) reqParam.get("messagedata");
		String indata = (String) reqParam.get("indata");
		if (StrUtils.isBlank(messagedata)) {
			throw new ServiceException(ErrCode.SVS_ERR_IndataErr);
		}
		byte[] signedMessage = null;
		boolean verifyRet = true;
		try {
			signedMessage = Base64.decode(messagedata);
		} catch (Exception e) {
			throw new ServiceException("签名值非Base64编码格式");
		}
		try {
			CMSSignedData sign = null;
			// A non-null indata, even an empty one, is used as detached content in its
			// default-charset bytes; without it the content must be inside the message.
			if (indata != null) {
				sign = new CMSSignedData(new CMSProcessableByteArray(indata.getBytes()), signedMessage);
			} else {
				sign = new CMSSignedData(signedMessage);
			}
			CertStore certs = sign.getCertificatesAndCRLs(P7_COLLECTION, JCE);
			SignerInformationStore signers = sign.getSignerInfos();
			Collection<?> c = signers.getSigners();
			Iterator<?> it = c.iterator();
			while (verifyRet && it.hasNext()) {
				SignerInformation signer = (SignerInformation) it.next();
				Collection<?> certCollection = certs.getCertificates(signer.getSID());
				Iterator<?> certIt = certCollection.iterator();
				// Takes the first certificate in the message that matches the signer identifier.
				X509Certificate cert = (X509Certificate) certIt.next();

				// An expired or not-yet-valid certificate throws and is reported as a failed
				// verification.
				cert.checkValidity();
				if (signer.verify(cert.getPublicKey(), JCE)) {
					verifyRet = true;
				} else {
					verifyRet = false;
				}
			}
		} catch (Exception e) {
			throw new ServiceException(new StringBuilder("验证消息签名失败: ").append(e.getMessage()).toString());
		}
		if (!verifyRet) {
			throw new ServiceException("验证消息签名失败");
		}
		return new Response();
	}

	/**
	 * Returns len hexadecimal characters of random data from the provider's 'RND' generator.
	 */
	@Override
	public Response SOF_GetRandom(Map<String, Object> reqParam) {
		checkNulls(reqParam);
		String lenStr = (String) reqParam.get("len");
		if (!StrUtils.isInteger(lenStr)) {
			throw new ServiceException(ErrCode.SVS_ERR_IndataErr);
		}
		int len = Integer.parseInt(lenStr);
		// Two hex digits per byte plus one extra byte covers odd lengths. len 5 asks for 3 bytes,
		// giving 6 digits cut to 5; len 6 asks for 4 bytes, giving 8 digits cut to 6.
		int expectLen = len / 2 + 1;
		SecureRandom random = null;
		try {
			random = SecureRandom.getInstance("RND", JCE);
		} catch (Exception e) {
			throw new ServiceException("获取随机因子失败");
		}
		byte[] buf = random.generateSeed(expectLen);
		Map<String, Object> respData = new HashMap<String, Object>();
		respData.put("random", DataUtil.bytes2HexStr(buf).substring(0, len));
		return new Response(respData);
	}

	/**
	 * Lists connected device names with their count. It uses the same two-call enumeration and
	 * empty-list rules as SOF_GetUserList but opens no device.
	 */
	@Override
	public Response SOF_GetDevList(Map<String, Object> reqParam) {
		int ret = 0;
		Map<String, Object> respParam = new HashMap<String, Object>();
		IntByReference pulSize = new IntByReference();
		byte[] cache = null;

		ret = INSTANCE.SKF_EnumDev(true, null, pulSize);
		if (ret != 0) {
			logger.error(new StringBuilder("枚举设备失败:").append(Integer.toHexString(ret)).toString());
			throw new ServiceException(new StringBuilder("枚举设备失败:0x").append(Integer.toHexString(ret)).toString());
		}
		if (pulSize.getValue() <= 2) {
			respParam.put("count", 0);
			respParam.put("devlist", new ArrayList<String>());
			return new Response(respParam);
		}
		cache = new byte[pulSize.getValue()];
		ret = INSTANCE.SKF_EnumDev(true, cache, pulSize);
		if (pulSize.getValue() <= 2) {
			respParam.put("count", 0);
			respParam.put("devlist", new ArrayList<String>());
			return new Response(respParam);
		}
		logger.debug(new StringBuilder("枚举设备：").append(new String(cache).trim()).toString());
		String[] devList = new String(cache).split("\\" + '\0');
		if (devList.length == 0) {
			respParam.put("count", 0);
			respParam.put("devlist", new ArrayList<String>());
			return new Response(respParam);
		}
		respParam.put("count", devList.length);
		respParam.put("devlist", Arrays.asList(devList));
		return new Response(respParam);
	}

	/**
	 * Creates an application on a device after device authentication. The device's 8-byte random
	 * challenge is encrypted on the device with KEY and sent back through SKF_DevAuth. The
	 * application is then created with the given admin and user PINs and their retry limits.
	 */
	@Override
	public Response SOF_CreateApp(Map<String, Object> reqParam) {
		checkNulls(reqParam);
		String devpath = (String) reqParam.get("devpath");
		String appname = (String) reqParam.get("appname");
		String adminpin = (String) reqParam.get("adminpin");
		String admincountStr = (String) reqParam.get("admincount");
		String userpin = (String) reqParam.get("userpin");
		String usercountStr = (String) reqParam.get("usercount");

		if (StrUtils.isBlank(devpath) || StrUtils.isBlank(appname) || StrUtils.isBlank(adminpin)
				|| StrUtils.isBlank(userpin) || !StrUtils.isInteger(admincountStr)
				|| !StrUtils.isInteger(usercountStr)) {
			throw new ServiceException(ErrCode.SVS_ERR_IndataErr);
		}

		int admincount = Integer.parseInt(admincountStr);
		int usercount = Integer.parseInt(usercountStr);

		// devpath must be a bare device name; a '|' gives more than one part and the request is
		// rejected.
		String[] devInfo = devpath.split(NAME_SPLIT_S);
		if (devInfo.length != 1) {
			throw new ServiceException("容器名异常");
		}
		int ret = 0;
		ByReference devHandler = null;
		ByReference appHandler = null;
		ByReference keyHandler = null;
		try {

			devHandler = this.openDevice(devInfo[0]);

			byte[] random = new byte[8];
			ret = INSTANCE.SKF_GenRandom(useHandler(devHandler), random, 8);
			if (ret != 0) {
				logger.error(new StringBuilder("获取随机数失败:").append(Integer.toHexString(ret)).toString());
				throw new ServiceException(new StringBuilder("获取随机数失败:0x").append(Integer.toHexString(ret)).toString());
			}
			// The 8-byte challenge fills the first half of a 16-byte block, and the other 8 bytes
			// stay zero.
			byte[] plain = new byte[16];
			System.arraycopy(random, 0, plain, 0, random.length);
			byte[] mwdata = new byte[32];
			keyHandler = getHandler();
			// Imports KEY on the device as an SM1 ECB key; the handle is closed in the finally
			// block.
			ret = INSTANCE.SKF_SetSymmKey(useHandler(devHandler), KEY, GMApiLib.SGD_SM1_ECB, keyHandler);
			if (ret != 0) {
				// Cleared on failure so the finally block skips closing it.
				keyHandler = null;
				logger.error(new StringBuilder("导入明文会话密钥失败:").append(Integer.toHexString(ret)).toString());
				throw new ServiceException(
						new StringBuilder("导入明文会话密钥失败:0x").append(Integer.toHexString(ret)).toString());
			}
			// No padding, feedback or IV for the ECB encryption of the 16-byte block.
			BLOCKCIPHERPARAM.ByValue EncryptParam = new BLOCKCIPHERPARAM.ByValue();
			EncryptParam.PaddingType = new NativeLong(0);
			EncryptParam.FeedBitLen = new NativeLong(0);
			EncryptParam.IVLen = new NativeLong(0);
			ret = INSTANCE.SKF_EncryptInit(useHandler(keyHandler), EncryptParam);
			if (ret != 0) {
				logger.error(new StringBuilder("加密初始化失败:").append(Integer.toHexString(ret)).toString());
				throw new ServiceException(new StringBuilder("加密初始化失败:0x").append(Integer.toHexString(ret)).toString());
			}
			IntByReference pulEncryptedLen = new IntByReference(64);
			ret = INSTANCE.SKF_Encrypt(useHandler(keyHandler), plain, 16, mwdata, pulEncryptedLen);
			if (ret != 0) {
				logger.error(new StringBuilder("加密失败:").append(Integer.toHexString(ret)).toString());
				throw new ServiceException(new StringBuilder("加密失败:0x").append(Integer.toHexString(ret)).toString());
			}
			logger.debug(new StringBuilder("加密成功(").append(pulEncryptedLen.getValue()).append("):")
					.append(DataUtil.bytes2HexStr(mwdata)).toString());
			// Sends back the encrypted challenge at the length the encrypt call reported.
			ret = INSTANCE.SKF_DevAuth(useHandler(devHandler), mwdata, pulEncryptedLen.getValue());
			if (ret != 0) {
				logger.error(new StringBuilder("设备认证失败:").append(Integer.toHexString(ret)).toString());
				throw new ServiceException(new StringBuilder("设备认证失败:0x").append(Integer.toHexString(ret)).toString());
			}
			// Output slot for the new application's handle, closed in the finally block with the
			// key and device handles.
			appHandler = getHandler();
			ret = INSTANCE.SKF_CreateApplication(useHandler(devHandler), appname, adminpin, admincount, userpin,
					usercount, GMApiLib.SECURE_ACCOUNT_ANY, appHandler);
			if (ret != 0) {
				logger.error(new StringBuilder("创建应用失败:").append(Integer.toHexString(ret)).toString());
				throw new ServiceException(new StringBuilder("创建应用失败:0x").append(Integer.toHexString(ret)).toString());
			}
			return new Response();
		} finally {
			if (keyHandler != null)
				this.closeHandler(keyHandler);
			if (appHandler != null)
				this.closeApplicationHandler(appHandler);
			if (devHandler != null)
				this.closeDevHandler(devHandler);
		}
	}

	/**
	 * Lists every application on every device as 'device|application'. An application listing
	 * error on any device ends the call after that device is closed.
	 */
	@Override
	public Response SOF_GetAppList(Map<String, Object> reqParam) {
		int ret = 0;
		Map<String, Object> respParam = new HashMap<String, Object>();
		IntByReference pulSize = new IntByReference();
		byte[] cache = null;

		ret = INSTANCE.SKF_EnumDev(true, null, pulSize);
		if (ret != 0) {
			logger.error(new StringBuilder("枚举设备失败:").append(Integer.toHexString(ret)).toString());
			throw new ServiceException(new StringBuilder("枚举设备失败:0x").append(Integer.toHexString(ret)).toString());
		}
		if (pulSize.getValue() <= 2) {
			respParam.put("count", 0);
			respParam.put("applist", new ArrayList<String>());
			return new Response(respParam);
		}
		cache = new byte[pulSize.getValue()];
		ret = INSTANCE.SKF_EnumDev(true, cache, pulSize);
		if (pulSize.getValue() <= 2) {
			respParam.put("count", 0);
			respParam.put("applist", new ArrayList<String>());
			return new Response(respParam);
		}
		logger.debug(new StringBuilder("枚举设备：").append(new String(cache).trim()).toString());
		String[] devList = new String(cache).split("\\" + '\0');
		if (devList.length == 0) {
			respParam.put("count", 0);
			respParam.put("applist", new ArrayList<String>());
			return new Response(respParam);
		}
		List<String> appNames = new ArrayList<String>();
		for (String devName : devList) {
			ByReference devHandler = this.openDevice(devName);
			try {
				pulSize = new IntByReference();
				ret = INSTANCE.SKF_EnumApplication(useHandler(devHandler), null, pulSize);
				if (ret != 0) {
					logger.error(new StringBuilder("枚举应用失败:").append(Integer.toHexString(ret)).toString());
					throw new ServiceException(new StringBuilder("枚举应用失败:0x").append(Integer.toHexString(ret)).toString());
				}
				cache = new byte[pulSize.getValue()];
				INSTANCE.SKF_EnumApplication(useHandler(devHandler), cache, pulSize);
				String[] applicaList = new String(cache).split("\\" + '\0');
				if (applicaList.length == 0) {
					continue;
				}
				logger.debug(new StringBuilder("应用个数：").append(applicaList.length).toString());
				logger.debug(new StringBuilder("应用名称:").append(new String(cache).trim()).toString());
				for (String appName : applicaList) {
					// Both names are trimmed here, while SOF_GetUserList joins the names as they
					// were split.
					appNames.add(new StringBuilder(devName.trim()).append(NAME_SPLIT).append(appName.trim()).toString());
				}
			} finally {
				this.closeDevHandler(devHandler);
			}
		}
		respParam.put("count", appNames.size());
		respParam.put("applist", appNames);
		return new Response(respParam);
	}

	/**
	 * Lists the file names in an application, using the size-then-data call pattern and splitting
	 * the NUL-separated list.
	 */
	@Override
	public Response SOF_GetFileList(Map<String, Object> reqParam) {
		checkNulls(reqParam);
		String appath = (String) reqParam.get("appath");
		if (StrUtils.isBlank(appath)) {
			throw new ServiceException(ErrCode.SVS_ERR_IndataErr);
		}

		String[] devInfo = appath.split(NAME_SPLIT_S);
		if (devInfo.length < 2 || devInfo.length > 3) {
			throw new ServiceException("应用路径异常");
		}
		int ret = 0;
		ByReference devHandler = null;
		ByReference appHandler = null;
		try {
			devHandler = openDevice(devInfo[0]);
			appHandler = openApplication(devInfo[1], devHandler);

			IntByReference pulSize = new IntByReference(0);
			ret = INSTANCE.SKF_EnumFiles(useHandler(appHandler), null, pulSize);
			if (ret != 0) {
				logger.error(new StringBuilder("枚举文件失败:").append(Integer.toHexString(ret)).toString());
				throw new ServiceException(new StringBuilder("枚举文件失败:0x").append(Integer.toHexString(ret)).toString());
			}

			byte[] fileName = new byte[pulSize.getValue()];
			ret = INSTANCE.SKF_EnumFiles(useHandler(appHandler), fileName, pulSize);
			if (ret != 0) {
				logger.error(new StringBuilder("枚举文件失败:").append(Integer.toHexString(ret)).toString());
				throw new ServiceException(new StringBuilder("枚举文件失败:0x").append(Integer.toHexString(ret)).toString());
			}
			logger.debug((new StringBuilder("枚举文件:")).append(new String(fileName).trim()).toString());
			Map<String, Object> respParam = new HashMap<String, Object>();
			String[] fileList = new String(fileName).split("\\" + '\0');
			if (fileList.length == 0) {
				respParam.put("count", 0);
				respParam.put("filelist", new ArrayList<String>());
				return new Response(respParam);
			}
			respParam.put("count", fileList.length);
			respParam.put("filelist", Arrays.asList(fileList));
			return new Response(respParam);

		} finally {
			if (appHandler != null)
				closeApplicationHandler(appHandler);
			if (devHandler != null)
				closeDevHandler(devHandler);
		}
	}

	/**
	 * Creates an empty file of size bytes in the application after a user PIN check, with
	 * SECURE_ACCOUNT_ANY and SECURE_ACCOUNT_USER as the two access-rights arguments.
	 */
	@Override
	public Response SOF_CreateFile(Map<String, Object> reqParam) {
		checkNulls(reqParam);
		String appath = (String) reqParam.get("appath");
		String filename = (String) reqParam.get("filename");
		String sizeStr = (String) reqParam.get("size");
		String pin = (String) reqParam.get("pin");

		if (StrUtils.isBlank(appath) || StrUtils.isBlank(filename) || !StrUtils.isInteger(sizeStr)
				|| StrUtils.isBlank(pin)) {
			throw new ServiceException(ErrCode.SVS_ERR_IndataErr);
		}
		String[] devInfo = appath.split(NAME_SPLIT_S);
		if (devInfo.length < 2 || devInfo.length > 3) {
			throw new ServiceException("应用路径异常");
		}
		int size = Integer.parseInt(sizeStr);

		ByReference devHandler = null;
		ByReference appHandler = null;
		try {
			devHandler = openDevice(devInfo[0]);
			appHandler = openApplication(devInfo[1], devHandler);

			IntByReference pulRetryCount = new IntByReference();
			int ret = INSTANCE.SKF_VerifyPIN(useHandler(appHandler), GMApiLib.USER_TYPE, pin, pulRetryCount);
			if (ret != 0) {
				if (ret == GMApiLib.Err_PIN)
					throw new ServiceException(
							new StringBuilder("验证PIN码失败, 剩余次数: ").append(pulRetryCount.getValue()).toString());

				throw new ServiceException(new StringBuilder("验证PIN码失败:0x").append(Integer.toHexString(ret)).toString());
			}

			ret = INSTANCE.SKF_CreateFile(useHandler(appHandler), filename, size, GMApiLib.SECURE_ACCOUNT_ANY, GMApiLib.SECURE_ACCOUNT_USER);
			if (ret != 0) {
				logger.error(new StringBuilder("创建文件失败:").append(Integer.toHexString(ret)).toString());
				throw new ServiceException(new StringBuilder("创建文件失败:0x").append(Integer.toHexString(ret)).toString());
			}
			return new Response();

		} finally {
			if (appHandler != null)
				closeApplicationHandler(appHandler);
			if (devHandler != null)
				closeDevHandler(devHandler);
		}
	}

	/**
	 * Writes Base64-decoded content into an application file at offset after a user PIN check. Bad
	 * Base64 is rejected before the device is opened.
	 */
	@Override
	public Response SOF_FileWrite(Map<String, Object> reqParam) {
		checkNulls(reqParam);
		String appath = (String) reqParam.get("appath");
		String filename = (String) reqParam.get("filename");
		String offsetStr = (String) reqParam.get("offset");
		String contentStr = (String) reqParam.get("content");
		String pin = (String) reqParam.get("pin");

		if (StrUtils.isBlank(appath) || StrUtils.isBlank(filename) || !StrUtils.isInteger(offsetStr)
				|| StrUtils.isBlank(contentStr) || StrUtils.isBlank(pin)) {
			throw new ServiceException(ErrCode.SVS_ERR_IndataErr);
		}

		String[] devInfo = appath.split(NAME_SPLIT_S);
		if (devInfo.length < 2 || devInfo.length > 3) {
			throw new ServiceException("应用路径异常");
		}
		int offset = Integer.parseInt(offsetStr);
		byte[] content = null;
		try {
			content = Base64.decode(contentStr);
		} catch (Exception e) {
			throw new ServiceException("文件内容非Base64编码格式");
		}
		ByReference devHandler = null;
		ByReference appHandler = null;
		try {
			devHandler = openDevice(devInfo[0]);
			appHandler = openApplication(devInfo[1], devHandler);

			IntByReference pulRetryCount = new IntByReference();
			int ret = INSTANCE.SKF_VerifyPIN(useHandler(appHandler), GMApiLib.USER_TYPE, pin, pulRetryCount);
			if (ret != 0) {
				if (ret == GMApiLib.Err_PIN)
					throw new ServiceException(
							new StringBuilder("验证PIN码失败, 剩余次数: ").append(pulRetryCount.getValue()).toString());
				throw new ServiceException(new StringBuilder("验证PIN码失败:0x").append(Integer.toHexString(ret)).toString());
			}

			ret = INSTANCE.SKF_WriteFile(useHandler(appHandler), filename, offset, content, content.length);
			if (ret != 0) {
				logger.error(new StringBuilder("写入文件失败:").append(Integer.toHexString(ret)).toString());
				throw new ServiceException(new StringBuilder("写入文件失败:0x").append(Integer.toHexString(ret)).toString());
			}
			return new Response();

		} finally {
			if (appHandler != null)
				closeApplicationHandler(appHandler);
			if (devHandler != null)
				closeDevHandler(devHandler);
		}
	}

	/**
	 * Reads size bytes from offset in an application file and returns them in Base64. offset
	 * defaults to 0, and a missing size is replaced by the file size that SKF_GetFileInfo reports.
	 */
	@Override
	public Response SOF_FileRead(Map<String, Object> reqParam) {
		checkNulls(reqParam);
		String appath = (String) reqParam.get("appath");
		String filename = (String) reqParam.get("filename");
		Object offsetStr = reqParam.get("offset");
		Object sizeStr = reqParam.get("size");

		if (StrUtils.isBlank(appath) || StrUtils.isBlank(filename)) {
			throw new ServiceException(ErrCode.SVS_ERR_IndataErr);
		}

		String[] devInfo = appath.split(NAME_SPLIT_S);
		if (devInfo.length < 2 || devInfo.length > 3) {
			throw new ServiceException("应用路径异常");
		}
		int offset = 0;
		int size = -1;
		// The values are read as Object and converted with toString, so numbers and strings are
		// both accepted when their text passes StrUtils.isInteger.
		if (offsetStr != null && StrUtils.isInteger(offsetStr.toString()))
			offset = Integer.parseInt(offsetStr.toString());
		if (sizeStr != null && StrUtils.isInteger(sizeStr.toString()))
			size = Integer.parseInt(sizeStr.toString());

		ByReference devHandler = null;
		ByReference appHandler = null;
		try {
			devHandler = openDevice(devInfo[0]);
			appHandler = openApplication(devInfo[1], devHandler);
			// size is still -1 when it was absent or not an integer, which triggers the file-size
			// query.
			if (size == -1) {
				FILEATTRIBUTE.ByReference fileattribute = new FILEATTRIBUTE.ByReference();

				int ret = INSTANCE.SKF_GetFileInfo(useHandler(appHandler), filename, fileattribute);
				if (ret != 0) {
					logger.error(new StringBuilder("读取文件大小失败:").append(Integer.toHexString(ret)).toString());
					throw new ServiceException(
							new StringBuilder("读取文件大小失败:0x").append(Integer.toHexString(ret)).toString());
				}
				logger.debug(new StringBuilder("文件大小:").append(fileattribute.FileSize.intValue()).toString());
				size = fileattribute.FileSize.intValue();
			}
			byte[] fileContent = new byte[size];
			IntByReference fileSize = new IntByReference(size);
			int ret = INSTANCE.SKF_ReadFile(useHandler(appHandler), filename, offset, size, fileContent, fileSize);
			if (ret != 0) {
				logger.error(new StringBuilder("读取文件失败:").append(Integer.toHexString(ret)).toString());
				throw new ServiceException(new StringBuilder("读取文件失败:0x").append(Integer.toHexString(ret)).toString());
			}
			Map<String, Object> respParam = new HashMap<String, Object>();
			respParam.put("content", new String(Base64.encode(fileContent)));
			return new Response(respParam);
		} finally {
			if (appHandler != null)
				closeApplicationHandler(appHandler);
			if (devHandler != null)
				closeDevHandler(devHandler);
		}
	}

	/**
	 * Deletes one application file after a user PIN check.
	 */
	@Override
	public Response SOF_FileDelete(Map<String, Object> reqParam) {
		checkNulls(reqParam);
		String appath = (String) reqParam.get("appath");
		String filename = (String) reqParam.get("filename");
		String pin = (String) reqParam.get("pin");

		if (StrUtils.isBlank(appath) || StrUtils.isBlank(filename) || StrUtils.isBlank(pin)) {
			throw new ServiceException(ErrCode.SVS_ERR_IndataErr);
		}

		String[] devInfo = appath.split(NAME_SPLIT_S);
		if (devInfo.length < 2 || devInfo.length > 3) {
			throw new ServiceException("应用路径异常");
		}
		ByReference devHandler = null;
		ByReference appHandler = null;
		try {
			devHandler = openDevice(devInfo[0]);
			appHandler = openApplication(devInfo[1], devHandler);

			IntByReference pulRetryCount = new IntByReference();
			int ret = INSTANCE.SKF_VerifyPIN(useHandler(appHandler), GMApiLib.USER_TYPE, pin, pulRetryCount);
			if (ret != 0) {
				if (ret == GMApiLib.Err_PIN)
					throw new ServiceException(
							new StringBuilder("验证PIN码失败, 剩余次数: ").append(pulRetryCount.getValue()).toString());

				throw new ServiceException(new StringBuilder("验证PIN码失败:0x").append(Integer.toHexString(ret)).toString());
			}
			ret = INSTANCE.SKF_DeleteFile(useHandler(appHandler), filename);
			if (ret != 0) {
				logger.error((new StringBuilder("删除文件失败:")).append(Integer.toHexString(ret)).toString());
				throw new ServiceException(new StringBuilder("删除文件失败:0x").append(Integer.toHexString(ret)).toString());
			}
			return new Response();
		} finally {
			if (appHandler != null)
				closeApplicationHandler(appHandler);
			if (devHandler != null)
				closeDevHandler(devHandler);
		}
	}

	/**
	 * Creates a named container in the application after a user PIN check.
	 */
	@Override
	public Response SOF_CreateContainer(Map<String, Object> reqParam) {
		checkNulls(reqParam);
		String appath = (String) reqParam.get("appath");
		String containername = (String) reqParam.get("containername");
		String pin = (String) reqParam.get("pin");

		if (StrUtils.isBlank(appath) || StrUtils.isBlank(containername) || StrUtils.isBlank(pin)) {
			throw new ServiceException(ErrCode.SVS_ERR_IndataErr);
		}

		String[] devInfo = appath.split(NAME_SPLIT_S);
		if (devInfo.length < 2 || devInfo.length > 3) {
			throw new ServiceException("应用路径异常");
		}
		ByReference devHandler = null;
		ByReference appHandler = null;
		ByReference conHandler = null;
		try {
			devHandler = openDevice(devInfo[0]);
			appHandler = openApplication(devInfo[1], devHandler);

			IntByReference pulRetryCount = new IntByReference();
			int ret = INSTANCE.SKF_VerifyPIN(useHandler(appHandler), GMApiLib.USER_TYPE, pin, pulRetryCount);
			if (ret != 0) {
				if (ret == GMApiLib.Err_PIN)
					throw new ServiceException(
							new StringBuilder("验证PIN码失败, 剩余次数: ").append(pulRetryCount.getValue()).toString());

				throw new ServiceException(new StringBuilder("验证PIN码失败:0x").append(Integer.toHexString(ret)).toString());
			}

			conHandler = getHandler();

			ret = INSTANCE.SKF_CreateContainer(useHandler(appHandler), containername, conHandler);
			if (ret != 0) {
				logger.error(new StringBuilder("创建容器失败:").append(Integer.toHexString(ret)).toString());
				throw new ServiceException(new StringBuilder("创建容器失败:0x").append(Integer.toHexString(ret)).toString());
			}
			return new Response();
		} finally {
			if (appHandler != null)
				closeApplicationHandler(appHandler);
			if (devHandler != null)
				closeDevHandler(devHandler);
		}
	}

	/**
	 * Unsupported: this method only throws.
	 */
	@Override
	public Response SOF_GetP10(Map<String, Object> reqParam) {
		throw new ServiceException("暂不支持");
	}

	/**
	 * Unsupported: this method only throws.
	 */
	@Override
	public Response SOF_ImportCert(Map<String, Object> reqParam) {
		throw new ServiceException("暂不支持");
	}

	/**
	 * Creates and writes several files in one application under a single PIN check. Entries are
	 * maps with filename and Base64 content. Failures are joined with '|' into one message, which
	 * is thrown after the whole list has been tried, so files that succeeded stay on the device.
	 */
	@Override
	public Response SOF_PatchFileWrite(Map<String, Object> reqParam) {
		checkNulls(reqParam);
		String appath = (String) reqParam.get("appath");
		String pin = (String) reqParam.get("pin");
		Object obj = reqParam.get("filelist");
		ArrayList<?> filelist = null;
		// Only an ArrayList is accepted; any other type, including null, leaves filelist null and
		// the request is rejected.
		if (obj instanceof ArrayList)
			filelist = (ArrayList<?>) obj;
		if (StrUtils.isBlank(appath) || StrUtils.isBlank(pin) || filelist == null || filelist.size() == 0) {
			throw new ServiceException(ErrCode.SVS_ERR_IndataErr);
		}
		String[] devInfo = appath.split(NAME_SPLIT_S);
		if (devInfo.length < 2 || devInfo.length > 3) {
			throw new ServiceException("应用路径异常");
		}
		ByReference devHandler = null;
		ByReference appHandler = null;
		try {
			devHandler = openDevice(devInfo[0]);
			appHandler = openApplication(devInfo[1], devHandler);

			int ret = 0;
			StringBuffer sb = new StringBuffer();
			boolean isError = false;
			IntByReference ulRetryCount = new IntByReference();
			ret = INSTANCE.SKF_VerifyPIN(useHandler(appHandler), GMApiLib.USER_TYPE, pin, ulRetryCount);
			if (ret != 0) {
				if (ret == GMApiLib.Err_PIN)
					throw new ServiceException(
							new StringBuilder("验证PIN码失败, 剩余次数: ").append(ulRetryCount.getValue()).toString());
				throw new ServiceException(new StringBuilder("验证PIN码失败:0x").append(Integer.toHexString(ret)).toString());
			}
			logger.debug(new StringBuilder("总共待写入文件个数：").append(filelist.size()).toString());
			for (Object fileObj : filelist) {
				// Entries that are not Gson LinkedTreeMap objects, or that lack a name or content,
				// are skipped silently and count as neither success nor error.
				if (!(fileObj instanceof LinkedTreeMap))
					continue;
				String filename = (String) ((LinkedTreeMap<?, ?>) fileObj).get("filename");
				String contentStr = (String) ((LinkedTreeMap<?, ?>) fileObj).get("content");
				if (StrUtils.isBlank(filename) || StrUtils.isBlank(contentStr))
					continue;
				byte[] content = null;
				try {
					content = Base64.decode(contentStr);
				} catch (Exception e) {
					if (isError)
						sb.append("|");
					sb.append(new StringBuilder("[").append(filename).append("]文件内容非Base64编码格式").toString());
					isError = true;
					continue;
				}
				logger.debug(new StringBuilder("文件名：").append(filename).append("|文件大小：").append(content.length).toString());
				// Each file is created at exactly its content length and then written from offset
				// 0.
				ret = INSTANCE.SKF_CreateFile(useHandler(appHandler), filename, content.length, GMApiLib.SECURE_ACCOUNT_ANY, GMApiLib.SECURE_ACCOUNT_USER);
				if (ret != 0) {
					if (isError)
						sb.append("|");
					logger.error(new StringBuilder("创建").append(filename).append("文件失败:").append(Integer.toHexString(ret))
							.toString());
					sb.append(new StringBuilder("创建[").append(filename).append("]文件失败:")
							.append(Integer.toHexString(ret)).toString());
					isError = true;
					continue;
				}
				ret = INSTANCE.SKF_WriteFile(useHandler(appHandler), filename, 0, content, content.length);
				if (ret != 0) {
					if (isError)
						sb.append("|");
					logger.error(new StringBuilder("写入[").append(filename).append("]文件失败:")
							.append(Integer.toHexString(ret)).toString());
					sb.append(new StringBuilder("写入[").append(filename).append("]文件失败:")
							.append(Integer.toHexString(ret)).toString());
					isError = true;
					continue;
				}
			}
			// Thrown only after every entry has been tried; the message lists each file that
			// failed.
			if (isError)
				throw new ServiceException(sb.toString());

			return new Response();
		} finally {
			if (appHandler != null)
				closeApplicationHandler(appHandler);
			if (devHandler != null)
				closeDevHandler(devHandler);
		}
	}

	/**
	 * Deletes several application files under one PIN check. Each failure is logged and added to a
	 * '|'-separated message that is thrown after all names have been tried; deletions that
	 * succeeded are not undone.
	 */
	@Override
	public Response SOF_PatchFileDelete(Map<String, Object> reqParam) {
		checkNulls(reqParam);
		String appath = (String) reqParam.get("appath");
		String pin = (String) reqParam.get("pin");
		ArrayList<String> filenames = null;
		Object obj = reqParam.get("filenames");
		// Only an ArrayList is accepted; any other type leaves filenames null and the request is
		// rejected.
		if (obj instanceof ArrayList)
			filenames = (ArrayList<String>) obj;
		if (StrUtils.isBlank(appath) || StrUtils.isBlank(pin) || filenames == null || filenames.size() == 0) {
			throw new ServiceException(ErrCode.SVS_ERR_IndataErr);
		}
		String[] devInfo = appath.split(NAME_SPLIT_S);
		if (devInfo.length < 2 || devInfo.length > 3) {
			throw new ServiceException("应用路径异常");
		}

		ByReference devHandler = null;
		ByReference appHandler = null;
		try {
			devHandler = openDevice(devInfo[0]);
			appHandler = openApplication(devInfo[1], devHandler);

			int ret = 0;
			StringBuffer sb = new StringBuffer();
			boolean isError = false;
			IntByReference ulRetryCount = new IntByReference();
			ret = INSTANCE.SKF_VerifyPIN(useHandler(appHandler), GMApiLib.USER_TYPE, pin, ulRetryCount);
			if (ret != 0) {
				if (ret == GMApiLib.Err_PIN)
					throw new ServiceException(
							new StringBuilder("验证PIN码失败, 剩余次数: ").append(ulRetryCount.getValue()).toString());
				throw new ServiceException(new StringBuilder("验证PIN码失败:0x").append(Integer.toHexString(ret)).toString());
			}

			for (String filename : filenames) {
				ret = INSTANCE.SKF_DeleteFile(useHandler(appHandler), filename);
				if (ret != 0) {
					if (isError)
						sb.append("|");
					logger.error(new StringBuilder("删除").append(filename).append("文件失败:")
							.append(Integer.toHexString(ret)).toString());
					sb.append(new StringBuilder("删除[").append(filename).append("]文件失败:")
							.append(Integer.toHexString(ret)).toString());
					isError = true;
				}
			}
			if (isError)
				throw new ServiceException(sb.toString());
			return new Response();
		} finally {
			if (appHandler != null)
				closeApplicationHandler(appHandler);
			if (devHandler != null)
				closeDevHandler(devHandler);
		}
	}
}
