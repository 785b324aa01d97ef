package com.quatetro.openhr.exception;

/**
 * Checked failure of a security operation (login, logout, virtual session). Not to be mixed up
 * with <code>java.lang.SecurityException</code>.
 */
public class SecurityException extends Exception {

	private static final long serialVersionUID = 1L;

	public SecurityException(String message) {
		super(message);
	}

	public SecurityException(String message, Throwable cause) {
		super(message, cause);
	}
}
