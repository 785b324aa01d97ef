package com.quatetro.io;

/**
 * Thrown when a G-coded text cannot be decoded (see {@link GCodeDecoder}).
 */
public class GCoderException extends Exception {

	private static final long serialVersionUID = 1L;

	public GCoderException(String message, Throwable cause) {
		super(message, cause);
	}
}
