package com.quatetro.dispatcher.security;

/**
 * Credentials of the user of a virtual session, kept by the CredentialVault: user code, password
 * and new password. Reading any of them marks the credentials as used, so that
 * CredentialVault.cleanIdleUsers only drops the credentials that nobody has read for a while.
 */
public class UserCredentials {

	private String userCode;
	private String password;
	private String newPassword;

	/** Time of creation or of the last read, in milliseconds since the epoch */
	private volatile long lastAccessTime = System.currentTimeMillis();

	public UserCredentials() {
	}

	public UserCredentials(String userCode, String password, String newPassword) {
		this.userCode = userCode;
		this.password = password;
		this.newPassword = newPassword;
	}

	public String getUserCode() {
		touch();
		return userCode;
	}

	public void setUserCode(String userCode) {
		this.userCode = userCode;
	}

	public String getPassword() {
		touch();
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getNewPassword() {
		touch();
		return newPassword;
	}

	public void setNewPassword(String newPassword) {
		this.newPassword = newPassword;
	}

	/**
	 * @return the time of creation or of the last read of the credentials, in milliseconds since
	 *         the epoch
	 */
	public long getLastAccessTime() {
		return lastAccessTime;
	}

	private void touch() {
		lastAccessTime = System.currentTimeMillis();
	}
}
