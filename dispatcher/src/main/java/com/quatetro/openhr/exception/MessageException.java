package com.quatetro.openhr.exception;

import java.io.IOException;

/**
 * Thrown when a message cannot be built or sent because its content is invalid.
 */
public class MessageException extends IOException {

	private static final long serialVersionUID = 1L;

	public MessageException(String message) {
		super(message);
	}

	public MessageException(String message, Throwable cause) {
		super(message, cause);
	}
}
