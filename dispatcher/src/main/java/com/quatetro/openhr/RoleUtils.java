package com.quatetro.openhr;

/**
 * Static helpers about roles.
 */
public class RoleUtils {

	private RoleUtils() {
	}

	/**
	 * The canonical form of a role: its template followed by its parameter in brackets, such as
	 * <code>EMPLOYEE(00012345)</code>.
	 */
	public static String formatCanonicalForm(String template, String parameter) {
		return template + "(" + parameter + ")";
	}
}
