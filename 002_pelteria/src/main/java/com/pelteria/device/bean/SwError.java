/*
 * Defines numeric device and service return codes and a message table that a static block fills
 * once when the class loads. toErrorInfo formats a code's message followed by the code as
 * eight-digit hex. Codes missing from the table get the unknown-error text instead.
 */
package com.pelteria.device.bean;

import java.util.HashMap;

public class SwError {

	/**
	 * These fields are not final, so reassigning one after class load does not change the keys
	 * already stored in the table.
	 */
	public static int SDR_OK = 0x0; // 成功
	public static int SDR_BASE = 0x01000000;
	public static int SDR_UNKNOWERR = SDR_BASE + 0x00000001; // 未知错误
	public static int SDR_NOTSUPPORT = SDR_BASE + 0x00000002; // 不支持
	public static int SDR_COMMFAIL = SDR_BASE + 0x00000003; // 与设备通信失败
	public static int SDR_HARDFAIL = SDR_BASE + 0x00000004; // 硬件错误
	public static int SDR_OPENDEVICE = SDR_BASE + 0x00000005; // 打开设备错误
	public static int SDR_OPENSESSION = SDR_BASE + 0x00000006; // 打开会话句柄错误
	public static int SDR_PARDENY = SDR_BASE + 0x00000007; // 权限不允许
	public static int SDR_KEYNOTEXIST = SDR_BASE + 0x00000008; // 密钥不存在
	public static int SDR_ALGNOTSUPPORT = SDR_BASE + 0x00000009; // 不支持的算法
	public static int SDR_ALGMODNOTSUPPORT = SDR_BASE + 0x0000000A; // 不支持的算法模式
	public static int SDR_PKOPERR = SDR_BASE + 0x0000000B; // 公钥运算错误
	public static int SDR_SKOPERR = SDR_BASE + 0x0000000C; // 私钥运算错误
	public static int SDR_SIGNERR = SDR_BASE + 0x0000000D; // 签名错误
	public static int SDR_VERIFYERR = SDR_BASE + 0x0000000E; // 验证错误
	public static int SDR_SYMOPERR = SDR_BASE + 0x0000000F; // 对称运算错误
	public static int SDR_STEPERR = SDR_BASE + 0x00000010; // 步骤错误
	public static int SDR_FILESIZEERR = SDR_BASE + 0x00000011; // 文件大小错误
	public static int SDR_FILENOEXIST = SDR_BASE + 0x00000012; // 文件不存在
	public static int SDR_FILEOFSERR = SDR_BASE + 0x00000013; // 文件操作偏移量错误
	public static int SDR_KEYTYPEERR = SDR_BASE + 0x00000014; // 密钥类型错误
	public static int SDR_KEYERR = SDR_BASE + 0x00000015; // 密钥错误

	public static int SWR_BASE = 0x01010000;
	public static int SWR_INVALID_USER = SWR_BASE + 0x00000001; // 无效的用户名
	public static int SWR_INVALID_AUTHENCODE = SWR_BASE + 0x00000002; // 无效的授权码
	public static int SWR_PROTOCOL_VER_ERR = SWR_BASE + 0x00000003; // 不支持的协议版本
	public static int SWR_INVALID_COMMAND = SWR_BASE + 0x00000004; // 错误的命令字
	public static int SWR_INVALID_PACKAGE = SWR_BASE + 0x00000005; // 错误的包
	/**
	 * This has the same value as SWR_INVALID_PACKAGE, SWR_BASE + 5, and only this message is
	 * registered, so both codes print 参数错误.
	 */
	public static int SWR_INVALID_PARAMETERS = SWR_BASE + 0x00000005; // 参数错误
	public static int SWR_FILE_ALREADY_EXIST = SWR_BASE + 0x00000006; // 已存在同名文件
	/**
	 * This equals SWR_SOCKET_TIMEOUT, so the socket range starts at the timeout code.
	 */
	public static int SWR_SOCKET_ERR_BASE = SWR_BASE + 0x00000100;
	public static int SWR_SOCKET_TIMEOUT = SWR_BASE + 0x00000100; // 超时错误
	public static int SWR_CONNECT_ERR = SWR_BASE + 0x00000101; // 连接服务器错误
	public static int SWR_SET_SOCKOPT_ERR = SWR_BASE + 0x00000102; // 设置Socket参数错误
	public static int SWR_SOCKET_SEND_ERR = SWR_BASE + 0x00000104; // 发送LOGINRequest错误
	public static int SWR_SOCKET_RECV_ERR = SWR_BASE + 0x00000105; // 发送LOGINRequest错误
	public static int SWR_SOCKET_RECV_0 = SWR_BASE + 0x00000106; // 发送LOGINRequest错误

	public static int SWR_SEM_TIMEOUT = SWR_BASE + 0x00000201; // 超时错误

	/**
	 * SWR_NO_VALID_HSM and CBRUSB_IOERR have no table entry, so toErrorInfo reports them with the
	 * unknown-error text.
	 */
	public static int SWR_NO_VALID_HSM = SWR_BASE + 0x00000202; // 没有有效的HSM

	public static int SWR_CONFIG_ERR = SWR_BASE + 0x00000301; // 配置文件错误

	public static int CBRUSB_IOERR = 0x01010206; // USB通信错误

	public static int USER_KEY_NOT_EXISTS_ERR = 0x01020008; // 密钥不存在

	public static int SWR2_NEEDREPAIRE = 0x02000004; // 需修复连接

	/**
	 * The int overloads box their argument to Integer, so lookups by int match keys added through
	 * put.
	 */
	private static class Error extends HashMap<Integer, String> {
		public String get(int target) {
			return super.get(new Integer(target));
		}

		public Object put(int status, String statstr) {
			return super.put(new Integer(status), statstr);
		}

		private static final long serialVersionUID = 1L;
	}

	private static Error err = new Error();
	static {
		err.put(SDR_OK, "成功");
		err.put(SDR_UNKNOWERR, "未知错误");
		err.put(SDR_NOTSUPPORT, "不支持");
		err.put(SDR_COMMFAIL, "通信错误");
		err.put(SDR_HARDFAIL, "硬件错误");
		err.put(SDR_OPENDEVICE, "打开设备错误");
		err.put(SDR_OPENSESSION, "打开会话句柄错误");
		err.put(SDR_PARDENY, "权限不满足");
		err.put(SDR_KEYNOTEXIST, "密钥不存在");
		err.put(SDR_ALGNOTSUPPORT, "不支持的算法");
		err.put(SDR_ALGMODNOTSUPPORT, "不支持的算法模式");
		err.put(SDR_PKOPERR, "公钥运算错误");
		err.put(SDR_SKOPERR, "私钥运算错误");
		err.put(SDR_SIGNERR, "签名错误");
		err.put(SDR_VERIFYERR, "验证错误");
		err.put(SDR_SYMOPERR, "对称运算错误");
		err.put(SDR_STEPERR, "步骤错误");
		err.put(SDR_FILESIZEERR, "文件大小错误");
		err.put(SDR_FILENOEXIST, "文件不存在");
		err.put(SDR_FILEOFSERR, "文件操作偏移量错误");
		err.put(SDR_KEYTYPEERR, "密钥类型错误");
		err.put(SDR_KEYERR, "密钥错误");
		err.put(SWR_INVALID_USER, "无效的用户名");
		err.put(SWR_INVALID_AUTHENCODE, "无效的授权码");
		err.put(SWR_PROTOCOL_VER_ERR, "不支持的协议版本");
		err.put(SWR_INVALID_COMMAND, "错误的命令字");
		err.put(SWR_INVALID_PARAMETERS, "参数错误");
		err.put(SWR_FILE_ALREADY_EXIST, "已存在同名文件");
		err.put(SWR_SOCKET_TIMEOUT, "超时错误");
		err.put(SWR_CONNECT_ERR, "连接服务器错误");
		err.put(SWR_SET_SOCKOPT_ERR, "设置Socket参数错误");
		err.put(SWR_SOCKET_SEND_ERR, "发送LOGINRequest错误");
		err.put(SWR_SOCKET_RECV_ERR, "发送LOGINRequest错误");
		err.put(SWR_SOCKET_RECV_0, "发送LOGINRequest错误");
		err.put(SWR_SEM_TIMEOUT, "超时错误");
		err.put(SWR_CONFIG_ERR, "配置文件错误");
		err.put(USER_KEY_NOT_EXISTS_ERR, "密钥不存在");
		err.put(SWR2_NEEDREPAIRE, "需修复连接");
	}

	public static final String toErrorInfo(int nRetCode) {
		// For example, 0 gives 成功[0x00000000], while the unregistered 0x01010202 gives
		// 未知错误[0x01010202].
		if (err.containsKey(new Integer(nRetCode))) {
			return err.get(new Integer(nRetCode)) + "["
					+ toHexString(nRetCode) + "]";
		} else {
			return err.get(SDR_UNKNOWERR) + "[" + toHexString(nRetCode) + "]";
		}

	}

	private static final String toHexString(int n) {
		// Integer.toHexString gives lowercase digits with no leading zeros, so the loop pads to
		// eight: 0x1000001 becomes 0x01000001. Negative codes already have eight digits, so -1
		// becomes 0xffffffff.
		String code = Integer.toHexString(n);
		for (int i = code.length(); i < 8; i++) {
			code = "0" + code;
		}
		return "0x" + code;
	}

}
