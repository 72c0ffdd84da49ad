/*
 * Checked exception for cryptographic device errors; the message-and-cause constructor folds the
 * cause's message, or its top stack-frame location, into its own text.
 */
package com.pelteria.device.crypto;

/**
 * 密码设备异常
 *
 */
public class CryptoException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * 缺省构造函数
	 */
	public CryptoException() {
		super();
	}

	/**
	 * 异常构造函数
	 * 
	 * @param message
	 */
	public CryptoException(String message) {
		super(message);
	}

	/**
	 * 异常构造函数
	 * 
	 * @param ex
	 */
	public CryptoException(Exception ex) {
		super(ex);
	}

	/**
	 * 问题转换
	 * 
	 * @param ex
	 * @return
	 */
	private static String errorMsg(Throwable ex) {
		// 只打印代码行号
		String msg = null;
		// With no cause message, the text between the parentheses of the first stack frame is
		// kept, for example "A.java:42", and it is prefixed with the cause's toString.
		if (ex.getMessage() == null) {
			msg = ex.getStackTrace()[0].toString();
			if (msg.contains("(")) {
				msg = msg.split("\\(")[1];
			}
			if (msg.contains(")")) {
				msg = msg.split("\\)")[0];
			}
			msg = ex.toString() + ": " + msg;
		} else {
			msg = ex.getMessage();
		}
		return msg;
	}

	/**
	 * 异常构造函数
	 * 
	 * @param message
	 * @param ex
	 */
	public CryptoException(String message, Exception ex) {
		// Only text is kept here; super(String) does not record ex as the cause.
		super(message + ": " + errorMsg(ex));
	}

}
