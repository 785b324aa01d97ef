package com.quatetro.dispatcher.service.login.impl;

import com.quatetro.dispatcher.service.login.AbstractLoginModule;
import com.quatetro.dispatcher.service.login.AuthenticationResult;
import com.quatetro.openhr.security.Notifications;
import com.quatetro.openhr.security.UserDescription;

/**
 * Class <code>StandardLoginModule</code> implements a login module that
 * relies on the login context for authentication.
 *
 */
public class StandardLoginModule extends AbstractLoginModule {

	/**
	 * Builds a <code>StandardLoginModule</code> instance.
	 */
	public StandardLoginModule() {
	}
	
	public Notifications process(UserDescription description) throws com.quatetro.openhr.exception.SecurityException {
		Notifications notifications = new Notifications();
		
		String password = this.getPassword(description);
		String newPassword = this.getNewPassword(description);
		String loginId = description.getLoginId();
		char language = description.getLanguage();
		
		description.reset();
		
		// Authenticate the user.
		AuthenticationResult authenticationResult =
			getContext().authenticate(loginId, password, newPassword);
		
		// Updating notifications in case of error
		if (authenticationResult.authenticationFailed()) {
			notifications.add(authenticationResult.getError());
			
		} else {
			// if authentication was OK, we update the user description
			description.setLoginId(loginId);
			description.setLabel(authenticationResult.getLabel());
			description.setPgp(authenticationResult.getPgp());
			if (language == ' '
					|| language == 0) {
				description.setLanguage(authenticationResult.getLanguage());
			} else {
				description.setLanguage(language);
			}
			description.setBuffer("");
			description.setInternal(true);
			
			if (authenticationResult.isWarningAvailable()) {
				notifications.add(authenticationResult.getWarning());
			}
		}
		return notifications;
	}

}
