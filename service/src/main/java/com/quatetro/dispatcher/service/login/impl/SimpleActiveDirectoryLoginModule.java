package com.quatetro.dispatcher.service.login.impl;

import com.quatetro.dispatcher.service.login.AbstractLoginModule;
import com.quatetro.openhr.exception.AuthenticationException;
import com.quatetro.openhr.security.Notifications;
import com.quatetro.openhr.security.UserDescription;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.ldap.Rdn;

import org.apache.commons.lang.StringUtils;

/**
 * This class implements a login module that works with give context factory
 * and give initial ldap url for an active directory instance. 
 */
public class SimpleActiveDirectoryLoginModule
extends AbstractLoginModule {

	/**
	 * initial context factory class name.
	 */
	private String initialContextFactory;
	
	/**
	 * ldap provider url.
	 */
	private String providerUrl;
	
	/**
	 * suffix that is appended to the logon id.
	 */
	private String suffix;
	
	public Notifications process(UserDescription description)
	throws com.quatetro.openhr.exception.SecurityException {
		Notifications notifications = new Notifications();
		String loginId = description.getLoginId();
		String distinguishedName = "cn=" + Rdn.escapeValue(loginId)  + "," + suffix;
		String password = getPassword(description);
		
		// setting up the initial context
		Hashtable<String, String> env = new Hashtable<String, String>();
		env.put(Context.INITIAL_CONTEXT_FACTORY, initialContextFactory);
		env.put(Context.PROVIDER_URL, providerUrl);
		env.put(Context.SECURITY_PRINCIPAL, distinguishedName);
		if (StringUtils.isEmpty(password)) {
			throw new AuthenticationException("Unable to bind to the directory without a password");
		}
		env.put(Context.SECURITY_CREDENTIALS, password);
		env.put(Context.SECURITY_AUTHENTICATION, "simple");        
		
		DirContext dirContext = null;
		try {
            	        // creating the dir context in order to authenticate the account
            	        dirContext = new InitialDirContext(env);
			
			// retrieving the attributes in the directory
			Attributes entrydata = dirContext.getAttributes(distinguishedName, new String[] {"*"});
			
			// setting the dispatcher user description properties
			description.reset();
			description.setLoginId(distinguishedName);
			description.setInternal(false);
			
			Attribute displayNameAttribute = entrydata.get("displayName");
			String displayName = displayNameAttribute != null ? (String) displayNameAttribute.get() : null;
			description.setLabel(displayName);
			
			Attribute countryAttribute = entrydata.get("c");
			String countryCode = countryAttribute != null ? (String) countryAttribute.get() : null;
			if ("FR".equals(countryCode)) {
				description.setLanguage('F');
			} else if ("US".equals(countryCode)) {
				description.setLanguage('U');
			} else if ("GB".equals(countryCode)) {
				description.setLanguage('K');
			} else if ("ES".equals(countryCode)) {
				description.setLanguage('E');
			} else if ("DE".equals(countryCode)) {
				description.setLanguage('D');
			} else if ("IT".equals(countryCode)) {
				description.setLanguage('I');
			} else {
				description.setLanguage('U');
			}
			
			// This attribute is optional
			Attribute pgpAttribute = entrydata.get("pgpCode");
			if (pgpAttribute != null) {
				description.setPgp((String) pgpAttribute.get());
			}
			
			StringBuffer buffer = new StringBuffer(64);
			
			// The first caracter is forced to 1 or 0 if the logon id belongs to the managers directory or not
			Attribute memberOfAttribute = entrydata.get("memberOf");
			boolean manager = false;
			if (memberOfAttribute != null) {
				for(int i = 0; i< memberOfAttribute.size(); i++) {
					String curGroup = (String) memberOfAttribute.get(i);
					if (("cn=managers," + suffix).equalsIgnoreCase(curGroup)) {
						manager = true;
						break;
					}
				}
			}
			buffer.append(manager ? "1" : "0");
			
			Attribute employeeIdAttribute = entrydata.get("employeeId");
			if (employeeIdAttribute != null) {
				String employeeId = (String) employeeIdAttribute.get();
				buffer.append(StringUtils.rightPad(employeeId, 10, " "));
			} else {
				buffer.append(StringUtils.repeat(" ", 10));
			}
			description.setBuffer(buffer.toString());
        	} catch (NamingException e) {
			throw new AuthenticationException("Error when accessing remote LDAP directory", e);
        	} finally {
			try {
				if (dirContext != null) {
					dirContext.close();
				}
			} catch (NamingException e) {
	    			// nothing to do if release of resource fails
			}
		}
		return notifications;
	}
	
	/**
	 * @return the initialContextFactory
	 */
	public String getInitialContextFactory() {
		return initialContextFactory;
	}

	/**
	 * This property is mandatory.
	 * 
	 * @param initialContextFactory the initialContextFactory to set
	 */
	public void setInitialContextFactory(String initialContextFactory) {
		this.initialContextFactory = initialContextFactory;
	}

	/**
	 * @return the providerUrl
	 */
	public String getProviderUrl() {
		return providerUrl;
	}

	/**
	 * This property is mandatory
	 * 
	 * @param providerUrl the providerUrl to set
	 */
	public void setProviderUrl(String providerUrl) {
		this.providerUrl = providerUrl;
	}
	
	/**
	 * @return the suffix
	 */
	public String getSuffix() {
		return suffix;
	}

	/**
	 * This property is mandatory
	 * 
	 * @param suffix the suffix to set
	 */
	public void setSuffix(String suffix) {
		this.suffix = suffix;
	}

}
