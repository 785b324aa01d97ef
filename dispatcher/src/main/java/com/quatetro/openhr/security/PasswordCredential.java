/*
 * Holds the password string as given, null included; UserDescription.getCredentials with this
 * class returns it apart from any NewPasswordCredential.
 */
package com.quatetro.openhr.security;

/**
 * The user's current password.
 */
public class PasswordCredential implements Credential {

	private static final long serialVersionUID = 1L;

	private final String password;

	public PasswordCredential(String password) {
		this.password = password;
	}

	public String getPassword() {
		return password;
	}
}
