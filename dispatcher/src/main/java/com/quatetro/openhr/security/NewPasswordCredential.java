package com.quatetro.openhr.security;

/**
 * The password the user wants instead of the current one. Not a {@link PasswordCredential}, so
 * the two are looked up separately.
 */
public class NewPasswordCredential implements Credential {

	private static final long serialVersionUID = 1L;

	private final String newPassword;

	public NewPasswordCredential(String newPassword) {
		this.newPassword = newPassword;
	}

	public String getNewPassword() {
		return newPassword;
	}
}
