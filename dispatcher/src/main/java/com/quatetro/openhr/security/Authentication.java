package com.quatetro.openhr.security;

/**
 * A notification raised while authenticating a user: a code of up to 6 digits and a message.
 * It is either an {@link Error}, which refuses the login, or a {@link Warning}, which lets it
 * through.
 */
public abstract class Authentication {

	private final String code;
	private final String message;

	private Authentication(String code, String message) {
		this.code = code;
		this.message = message;
	}

	public String getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}

	/**
	 * A notification that refuses the login.
	 */
	public static class Error extends Authentication {
		public Error(String code, String message) {
			super(code, message);
		}
	}

	/**
	 * A notification that lets the login through.
	 */
	public static class Warning extends Authentication {
		public Warning(String code, String message) {
			super(code, message);
		}
	}
}
