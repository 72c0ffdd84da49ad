/*
 * Maps numeric result codes from the key, its commands and this library to Chinese messages. A
 * static table holds the known codes. format looks a code up, falls back to a PIN-error text for a
 * small range of codes, and otherwise prints the code in hex. JKException.toString uses format to
 * render its code.
 */
package com.pelteria.device.sds.jkukey;

import com.pelteria.util.ByteUtil;

import java.util.HashMap;
import java.util.Map;

public class Errors {
	public final static int ERR_OK = 0;
	public final static int ERR_APDU = 1;
	public final static int ERR_SOFTSYMM = 2;
	public final static int ERR_KEYNOEXIST = 3;

	public final static int ERR_FLAG_SUPPORTED = 0x10000007;
	public final static int ERR_INVALID_FLAG = 0x10000005;
	public final static int ERR_PARAM_VALUE  = 0x10000001;
	public final static int ERR_DATA_LENGTH  = 0x10000004;
	/**
	 * This value exceeds Integer.MAX_VALUE, so it is stored as a negative int; ERR_DATA_FIELD and
	 * the ERR_NO_DEVICE group are stored the same way.
	 */
	public final static int ERR_RECORD_NO_EXISTS = 0x80006A83;
	public final static int ERR_BUFFER_TOO_SMALL = 0x10000003;

	public final static int ERR_PIN_ERROR = 0x63C0;
	/**
	 * The short cast makes this value negative (0xFFFF6982 as an int), and format matches only
	 * that exact int.
	 */
	public final static int ERR_NO_RIGHT = (short) 0x6982;
	public final static int ERR_PIN_CLOCK = (short) 0x6983;
	
	public final static int ERR_CANCEL			= 0xFF06;
	public final static int ERR_TIMEOUT			= 0xFF07;
	public final static int ERR_XML_INVALID		= 0xFF09;
	public final static int ERR_XML_INVALID_2	= 0xFF0C;
	public final static int ERR_DATA_FIELD		= 0x80006A80;
	
	public final static int ERR_NO_DEVICE = 0x80010001;
	public final static int ERR_OPEN_DEVICE = 0x80010002;
	public final static int ERR_NO_CONNECT = 0x80010003;
	public final static int ERR_NO_CERT = 0x80010004;
	public final static int ERR_EXCEPTION = 0x80010005;
	
	/**
	 * Filled once when the class loads. The two ERR_XML_INVALID codes share the same text.
	 */
	private static Map<Integer, String> errs = new HashMap<Integer, String>();
	static {
		errs.put(ERR_OK, "正确");
		
		errs.put(ERR_APDU, "通讯异常");
		errs.put(ERR_SOFTSYMM, "软算法异常");
		errs.put(ERR_KEYNOEXIST, "密钥不存在");
		
		errs.put(ERR_FLAG_SUPPORTED, "当前设备不支持该选项");
		errs.put(ERR_INVALID_FLAG, "指定的标志不合法");
		errs.put(ERR_PARAM_VALUE, "参数的值不合法 ");
		errs.put(ERR_DATA_LENGTH, "数据长度不合法");
		errs.put(ERR_RECORD_NO_EXISTS, "记录不存在(或PIN不存在)");
		errs.put(ERR_BUFFER_TOO_SMALL, "传入参数的数组空间不足");
		
		errs.put(ERR_PIN_ERROR, "PIN码校验失败");
		errs.put(ERR_NO_RIGHT, "没有权限");
		errs.put(ERR_PIN_CLOCK, "PIN已经被锁定");
		
		errs.put(ERR_DATA_FIELD, "数据域中的参数错误");
		
		errs.put(ERR_CANCEL, "按键取消");
		errs.put(ERR_TIMEOUT, "按键超时");
		errs.put(ERR_XML_INVALID, "报文非法");
		errs.put(ERR_XML_INVALID_2, "报文非法");
		
		errs.put(ERR_NO_DEVICE, "没找到设备");
		errs.put(ERR_OPEN_DEVICE, "打开设备失败");
		errs.put(ERR_NO_CONNECT, "未打开设备");
		errs.put(ERR_NO_CERT, "设备没有证书");
		errs.put(ERR_EXCEPTION, "异常");
	}

	/**
	 * Table hits win first, so 0x63C0 gives the PIN-check text. Codes 0x63C1 through 0x63CE give
	 * 口令错误; for example, 0x63C3 is not in the table and lies inside that range. Anything else is
	 * shown as hex via ByteUtil.
	 */
	public static String format(int err) {
		if (errs.containsKey(err)) return errs.get(err);
		else if (err > ERR_PIN_ERROR && err < ERR_PIN_ERROR + 15) return "口令错误";
		else return "未知错误(0x" + ByteUtil.bytes2hex(ByteUtil.int2bytes(err)) + ")";
	}
}
