package com.quatetro.dispatcher.exception;

/**
 * Checked exception raised by a login module selector when no login module matches the given
 * hint.
 */
public class SelectionException extends Exception {

	private static final long serialVersionUID = -7036384405283146385L;

	public SelectionException(String message) {
		super(message);
	}
}
