/*
 * Returns the login module hint unchanged, so the hint itself is the selected module name, null
 * included.
 */
package com.quatetro.dispatcher.service.login.impl;

import com.quatetro.dispatcher.exception.SelectionException;
import com.quatetro.dispatcher.service.login.ILoginModuleSelector;

public class IdentityLoginModuleSelector implements ILoginModuleSelector {
	
	public String selectLoginModule(String loginModuleHint)
	throws SelectionException 
	{
		return loginModuleHint;
	}

}
