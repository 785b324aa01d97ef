package com.quatetro.openhr.security;

import com.quatetro.openhr.RoleUtils;

import java.io.Serializable;

/**
 * A role a user asks for when logging in: a role template and its parameter. Roles sort by
 * template, then parameter.
 */
public class Role implements Comparable<Role>, Serializable {

	private static final long serialVersionUID = 1L;

	private final String template;
	private final String parameter;

	public Role(String template, String parameter) {
		this.template = template;
		this.parameter = parameter;
	}

	public String getTemplate() {
		return template;
	}

	public String getParameter() {
		return parameter;
	}

	public int compareTo(Role other) {
		int result = template.compareTo(other.template);
		return result != 0 ? result : parameter.compareTo(other.parameter);
	}

	public boolean equals(Object obj) {
		return obj instanceof Role && compareTo((Role) obj) == 0;
	}

	public int hashCode() {
		return toString().hashCode();
	}

	/**
	 * @return the canonical form, <code>template(parameter)</code>
	 */
	public String toString() {
		return RoleUtils.formatCanonicalForm(template, parameter);
	}
}
