package com.quatetro.dispatcher.service.login.impl;

import com.quatetro.dispatcher.service.login.AbstractLoginModule;
import com.quatetro.dispatcher.service.login.ILoginModule;
import com.quatetro.dispatcher.service.login.LoginContext;
import com.quatetro.openhr.security.Authentication;
import com.quatetro.openhr.security.Notifications;
import com.quatetro.openhr.security.UserDescription;

/**
 * The class <code>FakeWarningLoginModule</code> is a decorator that adds a 
 * fake warning notification.
 *
 */
public class FakeWarningLoginModule extends AbstractLoginModule {

	/**
	 * The decorated module.
	 */
	private ILoginModule decorated;

	/**
	 * Builds a <code>FakeWarningLoginModule</code> with the given decorated
	 * login module.
	 * 
	 * @param decorated
	 *          the decorated module, can be <code>null</code>
	 */
	public FakeWarningLoginModule(ILoginModule decorated) {
		this.decorated = decorated;
	}


	public Notifications process(UserDescription description)
	throws com.quatetro.openhr.exception.SecurityException
	{
		Notifications notifications = null;
		if(decorated != null) { 
			notifications = decorated.process(description);
		}
		if(notifications == null) {
			notifications = new Notifications();
		}
		notifications.add(new Authentication.Warning("123456", "This is a fake warning"));
		return notifications;
	}

	public ILoginModule getDecorated() {
		return decorated;
	}

	public void setDecorated(ILoginModule decorated) {
		this.decorated = decorated;
	}

	@Override
	public void setContext(LoginContext context) {
		if(decorated != null 
			&& decorated instanceof AbstractLoginModule)
			((AbstractLoginModule) decorated).setContext(context);
	}

}
