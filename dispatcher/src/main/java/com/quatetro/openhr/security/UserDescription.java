package com.quatetro.openhr.security;

import java.io.Serializable;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.TreeSet;

/**
 * Who logs in: the client sends it, serialized, in a <code>**LOGIN</code> request with the
 * credentials and the roles asked for; a login module checks the credentials and fills in the
 * identity (login id, label, language, PGP, buffer, internal flag).
 */
public class UserDescription implements Serializable {

	private static final long serialVersionUID = 1L;

	private String loginId;
	private String label;
	private char language;
	private String pgp;
	private String buffer;
	private boolean internal;
	private final Set<Role> roles = new TreeSet<Role>();
	private final Set<Credential> credentials = new LinkedHashSet<Credential>();

	public String getLoginId() {
		return loginId;
	}

	public void setLoginId(String loginId) {
		this.loginId = loginId;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	/**
	 * @return the language letter, 0 when not set
	 */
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

	public String getBuffer() {
		return buffer;
	}

	public void setBuffer(String buffer) {
		this.buffer = buffer;
	}

	public boolean isInternal() {
		return internal;
	}

	public void setInternal(boolean internal) {
		this.internal = internal;
	}

	/**
	 * @return the roles asked for; the set itself, so adding to it adds a role
	 */
	public Set<Role> getRoles() {
		return roles;
	}

	public void addCredential(Credential credential) {
		credentials.add(credential);
	}

	public void removeCredential(Credential credential) {
		credentials.remove(credential);
	}

	/**
	 * @return a new set of the credentials that are instances of the given type, in the order
	 *         they were added (empty if none)
	 */
	public <T> Set<T> getCredentials(Class<T> type) {
		Set<T> set = new LinkedHashSet<T>();
		for (Credential credential : credentials) {
			if (type.isInstance(credential))
				set.add(type.cast(credential));
		}
		return set;
	}

	/**
	 * Clears the identity (login id, label, language, PGP, buffer, internal flag) so that a login
	 * module can fill it in. Roles and credentials are kept.
	 */
	public void reset() {
		loginId = null;
		label = null;
		language = 0;
		pgp = null;
		buffer = null;
		internal = false;
	}

	/**
	 * @return the identity, the roles and the types of the credentials (never their content)
	 */
	public String toString() {
		StringBuilder types = new StringBuilder();
		for (Credential credential : credentials)
			types.append(types.length() > 0 ? ", " : "").append(credential.getClass().getSimpleName());
		return "UserDescription[loginId=" + loginId + ", label=" + label + ", language=" + language + ", pgp="
				+ pgp + ", internal=" + internal + ", roles=" + roles + ", credentials=[" + types + "]]";
	}
}
