/*
 * Authenticates from a ticket credential: the ticket found through the user description is turned
 * into five attributes, which then replace the description's fields, marked as external, and an
 * empty Notifications object reports success.
 */
package com.quatetro.dispatcher.service.login.impl;

import com.quatetro.dispatcher.service.login.AbstractLoginModule;
import com.quatetro.openhr.security.Notifications;
import com.quatetro.openhr.security.TicketCredential;
import com.quatetro.openhr.security.UserDescription;

public class TicketLoginModule
extends AbstractLoginModule
{

	public Notifications process(UserDescription description)
	throws com.quatetro.openhr.exception.SecurityException
	{
		TicketCredential tc = (TicketCredential) this.getCredential(description, TicketCredential.class);
		// Without a ticket credential the login fails with a SecurityException before the
		// description is reset.
		if(tc == null) {
			throw new com.quatetro.openhr.exception.SecurityException("Unable to find ticket");
		}
		
		String ticket = tc.getTicket();
		String[] attributes = this.processTicket(ticket);
		
		description.reset();
		description.setLoginId(attributes[0]);
		description.setLabel(attributes[1]);
		// Only the first character of the language attribute is kept, so "U" becomes 'U'.
		description.setLanguage(attributes[2].charAt(0));
		description.setPgp(attributes[3]);
		description.setBuffer(attributes[4]);
		description.setInternal(false);
		return new Notifications();
	}
	
	/**
	 * Builds the attributes in the fixed order that process reads by index: login id, label,
	 * language, PGP code, buffer.
	 */
	private String[] processTicket(String ticket) {
		String loginId = "username";
		String label = "presentation name";
		String lang = "U";
		String pgp = "123456789";
		String data = "A String used as a buffer to provide user specific data to the COBOL programs";
		return new String[] {
				//User id
				loginId,
				
				//Label
				label,
				
				//Language
				lang,
				
				//PGP
				pgp,
				
				//buffer
				data
		};
		
	}
	
}
