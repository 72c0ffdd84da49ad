/*
 * A checked exception that carries a numeric result code; toString renders the code through
 * Errors.format and appends the message when there is one.
 */
package com.pelteria.device.sds.jkukey;

public class JKException extends Exception {
	private static final long serialVersionUID = 1L;
	private int code;

	public JKException(int code, String message) {
		super(message);
		this.code = code;
	}

	public JKException(int code) {
		this.code = code;
	}

	public int getCode() {
		return this.code;
	}

	/**
	 * With the code-only constructor the message is null, so only the formatted code appears, e.g.
	 * 没有权限 for ERR_NO_RIGHT.
	 */
	public String toString() {
		String str = Errors.format(getCode());
		if (super.getMessage() != null && !"".equals(super.getMessage())) {
			str += ": " + super.getMessage();
		}
		return str;
	}
}
