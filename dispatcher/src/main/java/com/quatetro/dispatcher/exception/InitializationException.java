package com.quatetro.dispatcher.exception;

/**
 * Checked exception raised when a component of the dispatcher (server context, back-end process,
 * service factory, topology) cannot be initialized. It is deliberately not an IOException, so that
 * the callers that wrap I/O failures let it through unchanged.
 */
public class InitializationException extends Exception {

	private static final long serialVersionUID = -2301946516707390734L;

	public InitializationException(String message) {
		super(message);
	}

	public InitializationException(String message, Throwable cause) {
		super(message, cause);
	}
}
