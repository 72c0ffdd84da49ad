/*
 * Checked exception thrown when a configuration file setting holds an unusable value; its message
 * names the section and key involved.
 */
package com.pelteria.device.bean.config;

/**
 * <p>
 * 解析配置文件异常
 * </p>
 */
public class ParseConfigException extends Exception {

	private static final long serialVersionUID = 1L;

	public ParseConfigException() {
		super();
	}

	public ParseConfigException(String message) {
		super(message);
	}

	public ParseConfigException(Throwable cause) {
		super(cause);
	}

	public ParseConfigException(String message, Throwable cause) {
		super(message, cause);
	}
}
