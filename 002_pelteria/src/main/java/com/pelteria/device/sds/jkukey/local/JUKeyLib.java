/*
 * JNA binding to the native JKCommunication library, loaded once into INSTANCE, for listing USB
 * key devices, opening one into a handle, sending APDU bytes to it and closing it. The structures
 * mirror native layouts, so the order returned by getFieldOrder and the array sizes must match the
 * native side.
 */
package com.pelteria.device.sds.jkukey.local;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.util.Arrays;
import java.util.List;

public interface JUKeyLib extends Library {

	public static JUKeyLib INSTANCE = (JUKeyLib) Native.loadLibrary("JKCommunication",JUKeyLib.class);

	// io type contant
	public static int USB_MSC = 0;
	public static int USB_HID = 1;
	public static int USB_CCID = 2;

	// filter contant
	public static int FILTER_ALL = 0;
	public static int FILTER_VID = 1;
	public static int FILTER_NONE = 2;



	public static class DevInfoStructure extends Structure {
		public static class ByValue extends DevInfoStructure
				implements Structure.ByValue {
		}

		public int ioType;
		public int dwVID;
		public int dwPID;
		/**
		 * Fixed 260-byte path buffer; its size is part of the native layout.
		 */
		public byte[] cDevicePath = new byte[260];

		@Override
		protected List<String> getFieldOrder() {
			return Arrays.asList("ioType", "dwVID", "dwPID", "cDevicePath");
		}
	}

	public static class DevInfoListStructure extends Structure {
		public static class ByReference extends DevInfoListStructure
				implements Structure.ByReference {
		}

		public int dwDevCnt;
		public DevInfoStructure.ByValue[] devInfos;

		@Override
		protected List<String> getFieldOrder() {
			return Arrays.asList("dwDevCnt", "devInfos");
		}
	}

	boolean EnumDevice(int ioType, int dwVID, int dwPID, int filter,
			DevInfoStructure.ByValue devInfo, IntByReference dwDevCnt);

	boolean EnumDeviceExt(int ioType, int dwVID, int dwPID, int filter,
			DevInfoListStructure.ByReference devInfoList);

	boolean EnumDeviceExt2(int ioType, int dwVID, int dwPID, int filter,
			byte[] cJson);

	boolean OpenDeviceExt2(int ioType, byte[] cID,
			PointerByReference hDevhandle);

	boolean OpenDevice(DevInfoStructure.ByValue devInfo,
			PointerByReference hDevhandle);

	/**
	 * The caller allocates both byte buffers; the reply length comes back through dwAPDURespLen.
	 */
	int SendApdu(Pointer hDevhandle, byte[] cAPDUCMD, int dwAPDUCMDLen,
			byte[] cAPDUResp, IntByReference dwAPDURespLen, int dwTimeout);

	void CloseDevice(Pointer hDevhandle);

}
