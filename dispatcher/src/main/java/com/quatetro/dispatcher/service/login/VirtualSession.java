package com.quatetro.dispatcher.service.login;

import com.quatetro.openhr.security.Role;

import java.util.Set;

/**
 * Description of a virtual session that the login service asks the HR server to open: the user's
 * buffer, label, language, PGP, login id and roles, and the virtual session id made for it.
 */
public class VirtualSession {

	private String buffer;
	private String label;
	private char language;
	private String pgp;
	private String loginId;
	private String virtualSessionId;
	private boolean internal;
	private Set<Role> roles;

	public String getBuffer() {
		return buffer;
	}

	public void setBuffer(String buffer) {
		this.buffer = buffer;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public char getLanguage() {
		return language;
	}

	public void setLanguage(char language) {
		this.language = language;
	}

	public String getPgp() {
		return pgp;
	}

	public void setPgp(String pgp) {
		this.pgp = pgp;
	}

	public String getLoginId() {
		return loginId;
	}

	public void setLoginId(String loginId) {
		this.loginId = loginId;
	}

	public String getVirtualSessionId() {
		return virtualSessionId;
	}

	public void setVirtualSessionId(String virtualSessionId) {
		this.virtualSessionId = virtualSessionId;
	}

	public boolean isInternal() {
		return internal;
	}

	public void setInternal(boolean internal) {
		this.internal = internal;
	}

	public Set<Role> getRoles() {
		return roles;
	}

	public void setRoles(Set<Role> roles) {
		this.roles = roles;
	}
}
