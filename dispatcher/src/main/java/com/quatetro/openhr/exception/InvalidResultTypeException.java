package com.quatetro.openhr.exception;

/**
 * Thrown when a result received from the server has another message code than the one expected.
 */
public class InvalidResultTypeException extends ResultException {

	private static final long serialVersionUID = 1L;

	public InvalidResultTypeException(String message) {
		super(message);
	}
}
