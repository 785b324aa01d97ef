package com.quatetro.openhr;

/**
 * The user of an OpenHR session.
 */
public interface IHRSessionUser {

	/**
	 * The virtual session id that denotes the server's own technical user: 64 zeros, the width
	 * of the header field, so that it matches the untrimmed field and has the shape of a
	 * generated id (which is then never handed out).
	 */
	String VIRTUAL_SESSION_ID = "0000000000000000000000000000000000000000000000000000000000000000";
}
