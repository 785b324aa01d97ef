package com.quatetro.dispatcher.service.login.impl;

import com.quatetro.dispatcher.service.login.AbstractLoginModule;
import com.quatetro.openhr.security.Notifications;
import com.quatetro.openhr.security.UserDescription;

/**
 * The class <code>SSOLoginModule</code> provide single sign-on features.
 * Currently, the module is incomplete and then returns always 
 * <code>null</code> object. 
 */
public class SSOLoginModule extends AbstractLoginModule {
	
	public Notifications process(UserDescription description) throws com.quatetro.openhr.exception.SecurityException {
		return null;
	}
		
}
