/*
 * Keeps errors and warnings apart: the overloaded add picks the list by the argument's static
 * type, and hasError or hasWarning report whether that list is non-empty.
 */
package com.quatetro.openhr.security;

import java.util.ArrayList;
import java.util.List;

/**
 * The errors and warnings a login module raised, in the order it raised them.
 */
public class Notifications {

	private final List<Authentication.Error> errors = new ArrayList<Authentication.Error>();
	private final List<Authentication.Warning> warnings = new ArrayList<Authentication.Warning>();

	public void add(Authentication.Error error) {
		errors.add(error);
	}

	public void add(Authentication.Warning warning) {
		warnings.add(warning);
	}

	public boolean hasError() {
		return !errors.isEmpty();
	}

	public boolean hasWarning() {
		return !warnings.isEmpty();
	}

	/**
	 * Returns the live list, so items added through it also count for hasError.
	 */
	public List<Authentication.Error> getErrors() {
		return errors;
	}

	public List<Authentication.Warning> getWarnings() {
		return warnings;
	}
}
