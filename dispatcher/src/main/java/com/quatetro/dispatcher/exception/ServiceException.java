package com.quatetro.dispatcher.exception;

/**
 * Checked exception raised by a dispatcher service when it cannot process a request. When it has
 * no message, the caller reports its cause instead.
 */
public class ServiceException extends Exception {

	private static final long serialVersionUID = 5920373218853170931L;

	public ServiceException(String message) {
		super(message);
	}

	public ServiceException(String message, Throwable cause) {
		super(message, cause);
	}

	public ServiceException(Throwable cause) {
		super(cause);
	}
}
