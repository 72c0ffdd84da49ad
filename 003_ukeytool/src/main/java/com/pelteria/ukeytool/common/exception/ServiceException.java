/*
 * Unchecked exception that carries only a message, so callers need not declare it.
 */
package com.pelteria.ukeytool.common.exception;

public class ServiceException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ServiceException(String message) {
		super(message);
	}
}
