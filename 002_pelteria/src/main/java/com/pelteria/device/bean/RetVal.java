/*
 * Splits a reply into a 4-byte return code, read least significant byte first, and the remaining
 * bytes as data. A code of zero means success, and other codes map to text through SwError.
 */
package com.pelteria.device.bean;

public class RetVal {
	private int nRetCode;
	private byte[] data;

	public RetVal(byte[] retBytes) {
		nRetCode = bytes2int(retBytes);
		data = new byte[retBytes.length - 4];
		System.arraycopy(retBytes, 4, data, 0, data.length);
	}

	private static int bytes2int(byte[] bytes) {
		int num = 0, i;
		for (i = 0; i < 4; i++)
			num += (((long) (0xFF & bytes[i])) << (i * 8));
		return num;
	}

	public boolean isCorrect() {
		if (nRetCode == 0)
			return true;
		else
			return false;
	}

	public String getErrInfo() {
		return SwError.toErrorInfo(nRetCode);
	}

	public byte[] getData() {
		return data;
	}

	public int getRetCode() {
		return nRetCode;
	}
}
