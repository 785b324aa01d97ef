package com.quatetro.openhr.exception;

import java.io.IOException;

/**
 * Thrown when a result received from the server has unexpected content.
 */
public class ResultException extends IOException {

	private static final long serialVersionUID = 1L;

	public ResultException(String message) {
		super(message);
	}
}
