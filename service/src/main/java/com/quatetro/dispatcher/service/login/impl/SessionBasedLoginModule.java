package com.quatetro.dispatcher.service.login.impl;

import com.quatetro.dispatcher.service.login.AbstractLoginModule;
import com.quatetro.openhr.IHRSession;
import com.quatetro.openhr.security.Notifications;
import com.quatetro.openhr.security.UserDescription;

import org.apache.commons.lang.Validate;

/**
 * Simple session login module. The module just accepts the given session
 * and returns empty notifications.
 *
 */
public class SessionBasedLoginModule extends AbstractLoginModule {

	private IHRSession session;

	/**
	 * Builds a <code>SessionBasedLoginModule</code> instance.
	 */
	public SessionBasedLoginModule() {
	}
	
	public Notifications process(UserDescription description) throws com.quatetro.openhr.exception.SecurityException {
		assert this.session != null;
		return new Notifications();
	}

	/**
	 * Returns the session.
	 * 
	 * @return the session.
	 */
	public IHRSession getSession() {
		return session;
	}

	/**
	 * Sets the given session.
	 * 
	 * @param session
	 *          the session to set.
	 */
	public void setSession(IHRSession session) {
		Validate.isTrue(session != null,
				"The given session is null");
		this.session = session;
	}

}
