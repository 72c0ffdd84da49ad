/*
 * Fixed 56-byte message header: nine 4-byte integers and a 20-byte sequence field, always written
 * and read in the same order. encode and decode must keep that order and these offsets in step
 * with sizeof(). The PTID constants are the process type values used as iProcessTypeID.
 */
package com.pelteria.device.socket.bean;

import com.pelteria.device.bean.SwError;
import com.pelteria.util.Bytes;
import com.pelteria.util.PrintUtil;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

public class MsgHeader {
	public static final int PTID_LOGD			= 0;	
	public static final int PTID_MEMORYD		= 1;	
	public static final int PTID_DATAD			= 2;	
	public static final int PTID_WORKD			= 3;	

	protected int		iProcessTypeID;
	protected int		iMsgGrpID;
	protected int		iMsgVer;
	protected int		iMsgID;
	protected int		iMsgType;
	/**
	 * Twenty bytes whether or not set; the outgoing constructor fills only the first three.
	 */
	protected byte[]	szSeqNo = new byte[20];
	protected int		iMsgSn;
	protected int		iAppNode;
	protected int		iReserve;
	protected int		iRetCode;
	
	public String getRetInfo() {
		return SwError.toErrorInfo(iRetCode);
	}
	
	public int getRetCode() {
		return iRetCode;
	}

	public MsgHeader(byte []bytes) {
		decode(bytes);
	}

	/**
	 * Builds an outgoing header with fixed values for everything except the message ID and process
	 * type. The return code starts at 0 and is only meaningful in decoded replies.
	 */
	public MsgHeader(int iMsgID, int iProcessTypeID) {
		this.iProcessTypeID = iProcessTypeID;
		this.iMsgGrpID = 0;
		this.iMsgVer = 1;
		this.iMsgID = iMsgID;
		System.arraycopy("123".getBytes(), 0, szSeqNo, 0, 3);
		this.iMsgType = 0;
		this.iMsgSn = 0;
		this.iAppNode = 9000;
		this.iReserve = 0;
		this.iRetCode = 0;
	}

	public int size(){
		return MsgHeader.sizeof();
	}
	
	public byte[] encode() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();

		try {
			out.write(Bytes.int2bytes(iProcessTypeID));
			out.write(Bytes.int2bytes(iMsgGrpID));
			out.write(Bytes.int2bytes(iMsgVer));
			out.write(Bytes.int2bytes(iMsgID));
			out.write(Bytes.int2bytes(iMsgType));
			out.write(szSeqNo);
			out.write(Bytes.int2bytes(iMsgSn));
			out.write(Bytes.int2bytes(iAppNode));
			out.write(Bytes.int2bytes(iReserve));
			out.write(Bytes.int2bytes(iRetCode));

		} catch (Exception e) {
		}

		return out.toByteArray();
	}
	
	/**
	 * The offsets follow the encode order: five ints at 0 to 16, the sequence field at 20 to 39,
	 * then four ints at 40, 44, 48 and 52. Fewer than 56 bytes cannot be fully read.
	 */
	public void decode(byte []bytes) {
		this.iProcessTypeID	= Bytes.bytes2int(bytes, 0);
		this.iMsgGrpID		= Bytes.bytes2int(bytes, 4);
		this.iMsgVer		= Bytes.bytes2int(bytes, 8);
		this.iMsgID			= Bytes.bytes2int(bytes, 12);
		this.iMsgType		= Bytes.bytes2int(bytes, 16);
		System.arraycopy(bytes, 20, this.szSeqNo, 0, 20);
		this.iMsgSn			= Bytes.bytes2int(bytes, 40);
		this.iAppNode		= Bytes.bytes2int(bytes, 44);
		this.iReserve		= Bytes.bytes2int(bytes, 48);
		this.iRetCode		= Bytes.bytes2int(bytes, 52);
	}
	
	@Override
	public String toString() {
		return "MsgHeader [iProcessTypeID=" + iProcessTypeID + ", iMsgGrpID="
				+ iMsgGrpID + ", iMsgVer=" + iMsgVer + ", iMsgID=" + iMsgID
				+ ", iMsgType=" + iMsgType + ", szSeqNo="
				+ Arrays.toString(szSeqNo) + ", iMsgSn=" + iMsgSn
				+ ", iAppNode=" + iAppNode + ", iReserve=" + iReserve
				+ ", iRetCode=" + iRetCode + "]";
	}

	public static void main(String[] args) {
		MsgHeader header = new MsgHeader(0x0000, PTID_WORKD);
		System.out.println(header.encode());
		PrintUtil.printWithHex(header.encode());
		System.out.println(header);
	}

	/**
	 * Nine ints of 4 bytes plus the 20-byte sequence field give 56, counted here as fourteen
	 * 4-byte words.
	 */
	public static int sizeof(){
		return 14 * 4;
	}
}
