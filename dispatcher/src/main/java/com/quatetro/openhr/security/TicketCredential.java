package com.quatetro.openhr.security;

/**
 * A ticket issued by a single sign-on system.
 */
public class TicketCredential implements Credential {

	private static final long serialVersionUID = 1L;

	private final String ticket;

	public TicketCredential(String ticket) {
		this.ticket = ticket;
	}

	public String getTicket() {
		return ticket;
	}
}
