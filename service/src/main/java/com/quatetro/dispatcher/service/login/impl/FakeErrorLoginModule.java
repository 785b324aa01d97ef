/*
 * Always reports a failed login: process ignores the user description and returns a new
 * Notifications holding a single Authentication.Error with code "123456", so the description is
 * never changed.
 */
package com.quatetro.dispatcher.service.login.impl;

import com.quatetro.dispatcher.service.login.AbstractLoginModule;
import com.quatetro.openhr.security.Authentication;
import com.quatetro.openhr.security.Notifications;
import com.quatetro.openhr.security.UserDescription;

public class FakeErrorLoginModule extends AbstractLoginModule {
	
	public Notifications process(UserDescription description) throws com.quatetro.openhr.exception.SecurityException {
		Notifications notifications = new Notifications();
		Authentication.Error error = new Authentication.Error("123456", "This is a fake error");
		notifications.add(error);
		return notifications;
	}

}
