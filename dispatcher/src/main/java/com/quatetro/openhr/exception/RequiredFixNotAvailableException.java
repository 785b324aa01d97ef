package com.quatetro.openhr.exception;

/**
 * Thrown when a fix that the server release requires is not installed.
 */
public class RequiredFixNotAvailableException extends Exception {

	private static final long serialVersionUID = 1L;

	private final String fixName;

	public RequiredFixNotAvailableException(String fixName) {
		super("The required fix <" + fixName + "> is not installed");
		this.fixName = fixName;
	}

	public String getFixName() {
		return fixName;
	}
}
