package com.quatetro.openhr.exception;

/**
 * Thrown when a user cannot be authenticated because the authentication itself failed (I/O,
 * directory access), as opposed to wrong credentials, which are reported as notifications.
 */
public class AuthenticationException extends SecurityException {

	private static final long serialVersionUID = 1L;

	public AuthenticationException(String message) {
		super(message);
	}

	public AuthenticationException(String message, Throwable cause) {
		super(message, cause);
	}
}
