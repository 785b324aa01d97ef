package com.quatetro.io;

import java.io.IOException;

/**
 * Thrown when a value does not fit the fixed-width field it is written to.
 */
public class StringTooLongException extends IOException {

	private static final long serialVersionUID = 1L;

	/**
	 * @param value the value that was to be written
	 * @param length its length
	 * @param maxLength the width of the field
	 */
	public StringTooLongException(String value, int length, int maxLength) {
		super("String <" + value + "> is too long: " + length + " characters for a field of " + maxLength);
	}
}
