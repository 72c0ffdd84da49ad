/*
 * Connects to the first hardware token a native SKF library reports, opens its first application
 * and first container, verifies the user PIN and signs a fixed digest with the container's SM2
 * key. Native handles are held in JNA by-reference objects whose width follows the process pointer
 * size, so every handle is created by getHandler and read by useHandler. Calls must go in the
 * order connect, open application, verify PIN, open container, then sign or decrypt; run closes
 * whatever was opened in reverse order in a finally block.
 */
package skf;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERSequence;
import com.pelteria.wsocket.common.exception.ServiceException;
import com.pelteria.wsocket.common.utils.DataUtil;
import com.pelteria.wsocket.dao.GMApiLib;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.ByReference;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.LongByReference;

import java.io.IOException;
import java.math.BigInteger;
import java.util.Arrays;

public class SignDataTest {

	/**
	 * Loads the native library once per instance; every SKF call in this class goes through this
	 * binding.
	 */
	private GMApiLib INSTANCE = Native.loadLibrary("CFCA_UKEY_GMAPI", GMApiLib.class);

	/**
	 * A 32-bit process (Pointer.SIZE 4) gets a 4-byte IntByReference, any other gets a
	 * LongByReference, so the native side writes a handle of matching width.
	 */
	private ByReference getHandler() {
		if (Pointer.SIZE == 4) {
			return new IntByReference();
		} else {
			return new LongByReference();
		}
	}

	/**
	 * Reads the handle back with the same width check as getHandler, so both must be kept in step
	 * or the cast fails.
	 */
	private Object useHandler(ByReference handler) {
		if (Pointer.SIZE == 4) {
			return ((IntByReference) handler).getValue();
		} else {
			return ((LongByReference) handler).getValue();
		}
	}

	/**
	 * Reports a non-zero status instead of throwing, so cleanup in run's finally block carries on
	 * to the next close.
	 */
	private void closeDevHandler(ByReference handler) {
		int ret = INSTANCE.SKF_DisConnectDev(useHandler(handler));
		if (ret != 0) {
			System.out.println("关闭设备失败:0x" + Integer.toHexString(ret));
		}
	}

	private void closeApplicationHandler(ByReference handler) {
		int ret = INSTANCE.SKF_CloseApplication(useHandler(handler));
		if (ret != 0) {
			System.out.println("关闭应用失败:0x" + Integer.toHexString(ret));
		}
	}

	private void closeContainerHandler(ByReference handler) {
		int ret = INSTANCE.SKF_CloseContainer(useHandler(handler));
		if (ret != 0) {
			System.out.println("关闭容器失败:0x" + Integer.toHexString(ret));
		}
	}

	/**
	 * Connects the device into the caller's handler and returns a new application handle. On any
	 * failure after connecting it disconnects the device itself, since the caller has not yet
	 * entered its try block.
	 */
	private ByReference openDevAndApplication(String devpath, ByReference handler) {
		int ret = 0;
		/****************************** 连接设备*********************************/
		ret = INSTANCE.SKF_ConnectDev(devpath, handler);
		if (ret != 0) {
			throw new ServiceException("打开设备失败:0x" + Integer.toHexString(ret));
		}
		/*************************** 打开应用 *******************************/
		// 枚举应用
		IntByReference pulSize = new IntByReference();
		// 枚举应用大小
		ret = INSTANCE.SKF_EnumApplication(useHandler(handler), null, pulSize);
		// The first enumeration passes a null buffer only to learn the size needed for the second
		// call.
		if (ret != 0) {
			closeDevHandler(handler);
			throw new ServiceException("枚举应用失败:0x" + Integer.toHexString(ret));
		}
		byte[] cache = new byte[pulSize.getValue()];
		ret = INSTANCE.SKF_EnumApplication(useHandler(handler), cache, pulSize);
		if (ret != 0) {
			closeDevHandler(handler);
			throw new ServiceException("二次枚举应用失败:0x" + Integer.toHexString(ret));
		}
		// The pattern is a backslash followed by a NUL character, which as a regex matches NUL, so
		// the names are NUL-separated. Split drops trailing empty strings, so a buffer of only NUL
		// bytes yields a length of 0.
		String[] applicaList = new String(cache).split("\\\0");
		if (applicaList.length == 0) {
			closeDevHandler(handler);
			throw new ServiceException("枚举到设备应用为0，请检查设备状态");
		}
		// 打开应用
		ByReference applicationHandler = getHandler();
		// Always opens the first application listed; any others are ignored.
		ret = INSTANCE.SKF_OpenApplication(useHandler(handler), applicaList[0], applicationHandler);
		if (ret != 0) {
			closeDevHandler(handler);
			throw new ServiceException("打开应用失败:" + Integer.toHexString(ret));
		}
		return applicationHandler;
	}

	/**
	 * Opens the first container in the application. On failure it only throws, leaving the
	 * application and device for the caller's finally block to close.
	 */
	private ByReference openFirstContainer(ByReference appHandler) {
		int ret = 0;
		/******************************第一步 打开容器连接*********************************/
		// 枚举容器
		byte[] containerNameBuf = new byte[1024];
		// The size starts at the buffer capacity of 1024 and is passed by reference so the library
		// can report the length used.
		IntByReference ulSize = new IntByReference(1024);
		ret = INSTANCE.SKF_EnumContainer(useHandler(appHandler), containerNameBuf, ulSize);
		if (ret != 0) {
			throw new ServiceException("枚举容器失败:" + Integer.toHexString(ret));
		}
		// 打开容器连接
		String contanier = new String(containerNameBuf).split("\\\0")[0];

		ByReference conHandler = getHandler();
		// Uses the name before the first NUL; an empty list gives an empty name, which the library
		// then rejects through a non-zero status.
		ret = INSTANCE.SKF_OpenContainer(useHandler(appHandler), contanier, conHandler);
		if (ret != 0) {
			throw new ServiceException("打开容器失败:" + Integer.toHexString(ret));
		}
		return conHandler;
	}

	public void run() {
		/************************** 第一步 枚举设备,每次调用都必须验证pin码 ************************************/
		byte[] devpathBuf = new byte[1024];
		IntByReference ulSize = new IntByReference(1024);
		int ret = 0;
		// Device paths come back NUL-separated in a 1024-byte buffer, and only the first one is
		// used.
		ret = INSTANCE.SKF_EnumDev(true, devpathBuf, ulSize);
		if (ret != 0) {
			System.out.println("枚举设备失败: 0x" + Integer.toHexString(ret));
			return;
		}
		String devpath = new String(devpathBuf).split("\\\0")[0];
		/*************************** 第二部 打开设备和应用 ******************************/
		ByReference devHandler = getHandler();
		// Throws on failure before the try block, which is why openDevAndApplication closes the
		// device itself.
		ByReference appHandler = openDevAndApplication(devpath, devHandler);
		ByReference conHandler = null;
		try {
			/******************************第三步 验证PIN码 *********************************/
			ret = INSTANCE.SKF_VerifyPIN(useHandler(appHandler), GMApiLib.USER_TYPE, "111111", null);
			// A failed check returns early, but the finally block below still closes the
			// application and device.
			if (ret != 0) {
				System.out.println("设备认证失败: 0x" + Integer.toHexString(ret));
				return;
			}
			/*********************************第四步  打开容器连接 *****************************************/
			conHandler = openFirstContainer(appHandler);
			/*************************** 第五步 签名 ********************************/
			testSm2Sign(conHandler);

		} finally {
			/*********************************第六步 关闭容器和应用 *****************************************/
			if (conHandler != null) {
				// Closing runs container, then application, then device, the reverse of opening;
				// the container is skipped when opening it threw and left the handle null.
				closeContainerHandler(conHandler);
			}
			closeApplicationHandler(appHandler);
			/*********************************第七步 关闭设备*****************************************/
			closeDevHandler(devHandler);

		}

	}

	public void testRsaSign(ByReference conHandler) {
		byte[] testData = DataUtil
				.hexStr2Bytes("3031300d0609608648016503040201050004209F86D081884C7D659A2FEAA0C55AD015A3BF4F1B2B0B822CD15D6C15B0F00A08");
		byte[] signBuf = new byte[1024];
		IntByReference signBufLen = new IntByReference(1024);
		// signBufLen goes in as the 1024-byte capacity and comes back as the signature length,
		// which is then used to trim the buffer.
		int ret = INSTANCE.SKF_RSASignData(useHandler(conHandler), testData, testData.length, signBuf, signBufLen);
		if (ret != 0) {
			System.out.println("私钥签名失败: 0x" + Integer.toHexString(ret));
			return;
		}
		System.out.println(DataUtil.bytes2HexStr(Arrays.copyOf(signBuf, signBufLen.getValue())));
	}

	public void testSm2Sign(ByReference conHandler) {
		byte[] testData = DataUtil.hexStr2Bytes("FE44F8C7B136383DEBC6A0F18CBC9A99F384BF4120A59ABF66BAF83A2D18F4EF");
		byte[] signBuf = new byte[1024];
		// This call returns no length, so the whole 1024-byte buffer is printed as is.
		int ret = INSTANCE.SKF_ECCSignData(useHandler(conHandler), testData, testData.length, signBuf);
		if (ret != 0) {
			System.out.println("私钥签名失败: 0x" + Integer.toHexString(ret));
			return;
		}
		System.out.println(DataUtil.bytes2HexStr(signBuf));
		
		// Takes bytes 32 to 63 and 96 to 127 as two unsigned integers (the leading 1 makes
		// BigInteger treat them as positive) and encodes them as a DER SEQUENCE of two INTEGERs.
		DERInteger x_DERInteger = new DERInteger(new BigInteger(1, Arrays.copyOfRange(signBuf, 32, 64)));
		DERInteger y_DERInteger = new DERInteger(new BigInteger(1, Arrays.copyOfRange(signBuf, 96, 128)));

		ASN1EncodableVector vector = new ASN1EncodableVector();
		vector.add(x_DERInteger);
		vector.add(y_DERInteger);
		
		try {
			byte[] signData = new DERSequence(vector).getEncoded();
			System.out.println(DataUtil.bytes2HexStr(signData));
		} catch (IOException e) {
			throw new ServiceException("构造GM/T0009签名结构失败");
		} 
		
		
	}

	public void testSm2Decrypt(ByReference conHandler) {
		byte[] cipherData = DataUtil.hexStr2Bytes(
				"00000000000000000000000000000000000000000000000000000000000000001EE018D644C061246596C8BA5F22FCF0F59EDDCE003FB8B44270415851CF195E0000000000000000000000000000000000000000000000000000000000000000359708E5606F19E161E8FCF0495A7DA97B1E27B26DEF0F93C987F38161A8DBE6E7D4F79664DB126C51995D844A71F0A471F939D1E6A403B426E6162F56AB29191000000068DB3A0A92C82D1EB33884CA2A564376");
		byte[] sourceBuf = new byte[1024];
		IntByReference sourceBufLen = new IntByReference(1024);
		// The output length works like the RSA case: 1024 going in, the plaintext length coming
		// out, used to trim sourceBuf.
		int ret = INSTANCE.SKFEX_ECCDecrypt(useHandler(conHandler), 1, cipherData, sourceBuf, sourceBufLen);
		if (ret != 0) {
			System.out.println("私钥解密失败: 0x" + Integer.toHexString(ret));
			return;
		}
		System.out.println(sourceBufLen.getValue());
		System.out.println(DataUtil.bytes2HexStr(Arrays.copyOf(sourceBuf, sourceBufLen.getValue())));
	}

	public void testRsaDecrypt(ByReference conHandler) {
		byte[] cipherData = DataUtil.hexStr2Bytes(
				"579151557F4ACC05C28D4716C89F4A837D718D3F4C9D98B231CE92B5E41C85FC3EF00FDD2647A700B6713AC8331268141938816EAE9F665845C495986D786DDA9437BDC3E0C6054B079D18EA361B2878C95D302327E43D59FE59F403C75E732DD8A84D289134DF6BC694A44676BF043E7728755D694B5C149B7836504027A8B8B736475E0DB3731AAD3EB47DDD0BF3EC94A97340514DA24B6969DB904239F33CD535641BAA7D47FD019D8FB0061A9CAC2ADDDFE758376C89D2A0251CDBF9E28E8C8FE92EC1D3C401D293E0BE708AA38A3E43477BC47D3B8719FCE4ABB1D788863600956303A404C1D168C261C9EC0CA9B323482BC3389C5A6BC7F7DA65803A01");
		byte[] sourceBuf = new byte[1024];
		IntByReference sourceBufLen = new IntByReference(1024);
		System.out.println(cipherData.length);
		// Passes the ciphertext length explicitly, unlike the ECC decrypt call, which takes only
		// the array.
		int ret = INSTANCE.SKFEX_RSADecrypt(useHandler(conHandler), cipherData, cipherData.length, sourceBuf,
				sourceBufLen, 1);
		if (ret != 0) {
			System.out.println("私钥解密失败: 0x" + Integer.toHexString(ret));
			return;
		}
		System.out.println(sourceBufLen.getValue());
		System.out.println(DataUtil.bytes2HexStr(Arrays.copyOf(sourceBuf, sourceBufLen.getValue())));
	}

	/**
	 * Runs the whole sequence once; only the SM2 signing step is called from run.
	 */
	public static void main(String[] args) {
		SignDataTest sdt = new SignDataTest();
		sdt.run();
	}

}
