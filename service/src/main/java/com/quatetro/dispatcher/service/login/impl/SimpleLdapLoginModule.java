package com.quatetro.dispatcher.service.login.impl;

import com.quatetro.dispatcher.service.login.AbstractLoginModule;
import com.quatetro.openhr.exception.AuthenticationException;
import com.quatetro.openhr.security.Notifications;
import com.quatetro.openhr.security.UserDescription;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.lang.StringUtils;

/**
 * This class is the implementation of a login module
 * that use LDAP available on one external server (e.g. Active Directory) for
 * user authentication.
 * 
 */
public class SimpleLdapLoginModule
extends AbstractLoginModule
{

	// List of attribute names to read
	private String pgpAttributeName;

	private String languageAttributeName;

	private String labelAttributeName;

	private String contextFactoryClassName;

	private String ldapUrl;

	private String ldapVersion;

	private String ldapSearchFilter;

	private String ldapSearchName;

	// list of attributes we want to grab from the directory
	private List<String> returningAttributes;
	
	private String attributeEncoding;
	
	/**
	 * filename of the key store that contains X.509 certificates to trust 
	 * (used for SSL connections with the directory server)
	 */
	private String keyStore;
	
	/**
	 * mechanism used to authenticate a principal
	 */
	private String securityAuthentication;
	
	/**
	 * protocol used to communicate with the provider.
	 */
	private String securityProtocol;

	/**
	 * the name of the password attribute.
	 * 
	 */
	private String passwordAttributename;

	/**
	 * Builds a <code>SimpleLdapLoginModule</code> instance.
	 */
	public SimpleLdapLoginModule() {
		ldapSearchName = "";
		ldapSearchFilter = "";
	}

	public Notifications process(UserDescription description)
	throws com.quatetro.openhr.exception.SecurityException {
		String loginId = description.getLoginId();
		String distinguishedName = this.getDistinguishedName(loginId);
		String password = this.getPassword(description);
		String newPassword = this.getNewPassword(description);
		
		// Retrieving language from user descrition.
		// This is because language may not returned by the LDAP and we wants 
		// to be able to force the language.
		char language = description.getLanguage();
		
		// Resetting user description object
		description.reset();
		
		Properties env =
			this.authenticate(distinguishedName, password, newPassword);

		// Defining buffer for loginId preservation, of letters and digits
		// that every back-end encoding carries
		String buffer = RandomStringUtils.randomAlphanumeric(128);
		description.setLoginId(loginId);
		description.setBuffer(buffer);
		
		// Setting up presentation name
		description.setLabel(env.getProperty(labelAttributeName));
		
		// Setting up pgp code
		description.setPgp(env.getProperty(pgpAttributeName));
		
		// Setting up language code.
		if (language == ' '
				|| language == 0) {
			description.setLanguage(
					env.getProperty(languageAttributeName, " ").charAt(0));
					
		} else {
			description.setLanguage(language);
		}
			
		return null;
	}

	/**
	 * Authenticate the user.
	 * 
	 * @param distinguishedName
	 *          distinguished name of the user
	 * @param password
	 *          user entered password
	 * @param newPassword
	 *          new password to set. It must be an empty string if it is
	 *          not to be modified
	 * @return the attributes read from the directory entry
	 */
	private Properties authenticate(
			String distinguishedName,
			String password,
			String newPassword)
	throws AuthenticationException 
	{
		Properties returnedAttributes = new Properties();
		System.setProperty("javax.net.ssl.trustStore", keyStore);

		/* Setup connection parameters */
		Hashtable<String,String> env = new Hashtable<String,String>();
		env.put(Context.INITIAL_CONTEXT_FACTORY, contextFactoryClassName);
		env.put(Context.PROVIDER_URL, ldapUrl);
		if(!StringUtils.isBlank(securityAuthentication)) {
			env.put(Context.SECURITY_AUTHENTICATION, securityAuthentication);
		}
		env.put(Context.SECURITY_PRINCIPAL, distinguishedName);
		if(StringUtils.isBlank(password)) {
			throw new AuthenticationException(
					"Unable to bind to the directory without a password");
		}
		env.put(Context.SECURITY_CREDENTIALS, password);
		if(!StringUtils.isBlank(securityProtocol)) {
			env.put(Context.SECURITY_PROTOCOL, securityProtocol);
		}

		try {
			DirContext ctx = null;
			try {
				/* Initialize the directory context */
				ctx = new InitialDirContext(env);
			} catch (NamingException nex) {
				throw new AuthenticationException(
						"Unable to build initial directory context",
						nex);
			}

			Attributes attributes =
				ctx.getAttributes(
						distinguishedName,
						this.getReturningAttributesAsArray());

			if (!StringUtils.isBlank(newPassword)) {
				ModificationItem[] mods = new ModificationItem[2];

				// Replace the old WIN password...
				// =======================================
				mods[0] =
					new ModificationItem(
							DirContext.REMOVE_ATTRIBUTE,
							new BasicAttribute(
									passwordAttributename,
									password.getBytes("UTF-16LE")));
				mods[1] =
					new ModificationItem(
							DirContext.ADD_ATTRIBUTE,
							new BasicAttribute(
									passwordAttributename,
									newPassword.getBytes("UTF-16LE")));
				ctx.modifyAttributes(distinguishedName, mods);
			}

			ctx.close();

			/* Retrieve attributes */
			Object attrValue;

			// Only the first value of each attribute is kept
			for (NamingEnumeration<?> neAttr = attributes.getAll();
					neAttr.hasMore();) {
				Attribute a = (Attribute) neAttr.next();
				for(Enumeration<?> enumVal = a.getAll();;) {
					attrValue = enumVal.nextElement();
					try {
						returnedAttributes.setProperty(a.getID(), (String) attrValue);
					} catch (ClassCastException cce) {
						try {
							returnedAttributes.setProperty(
									a.getID(),
									new String((byte[]) attrValue, attributeEncoding));
						} catch (UnsupportedEncodingException uee) {
							// nothing to do ???
						}
					}
					break;
				}
			}

		} catch (NamingException nex) {
			throw new AuthenticationException(
					"Error when accessing remote LDAP directory",
					nex);
		} catch (UnsupportedEncodingException uee) {
			// shouldn't be thrown
			throw new AuthenticationException(
					"Encoding error occurred when changing password",
					uee);
		}
		return returnedAttributes;
	}

	/**
	 * @return array of strings that represents the list of attribute to read
	 * from the returning attributes list.
	 */
	private String[] getReturningAttributesAsArray() {
		String[] attrs = new String[returningAttributes.size()];
		for(int i = 0; i < returningAttributes.size(); i++) {
			attrs[i] = returningAttributes.get(i);
		}
		return attrs;
	}

	/**
	 * Escapes the characters that have a special meaning in an LDAP search
	 * filter value.
	 */
	private static String escapeFilterValue(String value) {
		if (value == null) {
			return null;
		}
		StringBuilder escaped = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
			case '\\': escaped.append("\\5c"); break;
			case '*': escaped.append("\\2a"); break;
			case '(': escaped.append("\\28"); break;
			case ')': escaped.append("\\29"); break;
			case '\0': escaped.append("\\00"); break;
			default: escaped.append(c);
			}
		}
		return escaped.toString();
	}

	private String getDistinguishedName(String loginId)
	throws com.quatetro.openhr.exception.SecurityException {
		String filter = "(" + ldapSearchFilter + "=" + escapeFilterValue(loginId) + ")";

		String distinguishedName = null;
		System.setProperty("javax.net.ssl.trustStore", keyStore);
		NamingEnumeration<SearchResult> searchResults = null;
		DirContext ctx = null;
		Properties env = new Properties();
		env.put(Context.INITIAL_CONTEXT_FACTORY, contextFactoryClassName);
		env.put(Context.PROVIDER_URL, ldapUrl);
		env.put("java.naming.ldap.version", ldapVersion);
		if(!StringUtils.isBlank(securityProtocol)) {
			env.put(Context.SECURITY_PROTOCOL, securityProtocol);
		}

		// list of attributes we want to grab from the directory
		SearchControls scl = new SearchControls();
		scl.setSearchScope(SearchControls.SUBTREE_SCOPE);
		scl.setReturningAttributes(this.getReturningAttributesAsArray());
		List<Hashtable<String,Object>> results = new ArrayList<Hashtable<String,Object>>();
		try {
			ctx = new InitialDirContext(env);
			searchResults = ctx.search(ldapSearchName, filter, scl);
			ctx.close();

			while (searchResults.hasMore()) {
				SearchResult sr = searchResults.next();
				distinguishedName = sr.getName();
				if(!StringUtils.isBlank(ldapSearchName)) {
					distinguishedName += ("," + ldapSearchName);
				}
				Hashtable<String,Object> mapOfAttributes = new Hashtable<String,Object>();
				for (NamingEnumeration<?> ne = sr.getAttributes().getAll();
						 ne.hasMore();) {
					Attribute a = (Attribute) ne.next();
					for(Enumeration<?> enumVal = a.getAll();;) {
						Object attrValue = enumVal.nextElement();
						try {
							mapOfAttributes.put(a.getID(), attrValue);
						} catch (ClassCastException cce) {
							try {
								mapOfAttributes.put(
										a.getID(),
										new String((byte[]) attrValue, "ISO-8859-1"));
							} catch (UnsupportedEncodingException uee) {
								// nothing to do ???
							}
						}
						break;
					}
				}
				if (mapOfAttributes.size() > 0) {
					results.add(mapOfAttributes);
				}
			}
		} catch(NamingException ex) {
			throw new com.quatetro.openhr.exception.SecurityException(
					"Unable to read LDAP entry",
					ex);
		}

		if(results.isEmpty()) {
			throw new com.quatetro.openhr.exception.SecurityException(
					"The LDAP search with filter <" + filter + "> "
					+ "returned no result");
		}
		if(results.size() > 1) {
			throw new com.quatetro.openhr.exception.SecurityException(
					"The LDAP search with filter <" + filter + "> "
					+ "returned too many results (" + results.size() + ")");
		}
		return distinguishedName;
	}

	/**
	 * Sets the contextFactoryClass
	 * 
	 * @param contextFactoryClassName
	 */
	public void setContextFactoryClassName(String contextFactoryClassName) {
		this.contextFactoryClassName = contextFactoryClassName;
	}

	/**
	 * Sets the ldap search filter to use in order to find user distinguished
	 * name.
	 * 
	 * @param ldapSearchFilter
	 *          the ldap search filter to set
	 */
	public void setLdapSearchFilter(String ldapSearchFilter) {
		this.ldapSearchFilter = ldapSearchFilter;
	}

	/**
	 * Sets the ldap search name to use in order to find user distinguished
	 * name.
	 * 
	 * @param ldapSearchName
	 *          the ldapSearchName to set
	 */
	public void setLdapSearchName(String ldapSearchName) {
		this.ldapSearchName = ldapSearchName;
	}

	/**
	 * @param ldapUrl
	 *          the ldapUrl to set
	 */
	public void setLdapUrl(String ldapUrl) {
		this.ldapUrl = ldapUrl;
	}

	/**
	 * @param ldapVersion
	 *          the ldapVersion to set
	 */
	public void setLdapVersion(String ldapVersion) {
		this.ldapVersion = ldapVersion;
	}

	/**
	 * Sets the list of returnable attributes.
	 * 
	 * @param returningAttributes
	 *          the list of returnable attributes.
	 */
	public void setReturningAttributes(
			List<String> returningAttributes) {
		this.returningAttributes = returningAttributes;
	}

	/**
	 * Sets the attributeEncoding
	 * 
	 * @param attributeEncoding
	 */
	public void setAttributeEncoding(String attributeEncoding) {
		this.attributeEncoding = attributeEncoding;
	}

	/**
	 * Sets the keyStore
	 * 
	 * @param keyStore
	 */
	public void setKeyStore(String keyStore) {
		this.keyStore = keyStore;
	}

	/**
	 * Sets the securityAuthentication
	 * 
	 * @param securityAuthentication
	 */
	public void setSecurityAuthentication(String securityAuthentication) {
		this.securityAuthentication = securityAuthentication;
	}

	/**
	 * Sets the securityProtocol
	 * 
	 * @param securityProtocol
	 */
	public void setSecurityProtocol(String securityProtocol) {
		this.securityProtocol = securityProtocol;
	}

	/**
	 * Sets the labelAttribute
	 * 
	 * @param labelAttribute
	 */
	public void setLabelAttributeName(String labelAttribute) {
		this.labelAttributeName = labelAttribute;
	}

	/**
	 * Sets the languageAttribute
	 * 
	 * @param languageAttribute
	 */
	public void setLanguageAttributeName(String languageAttribute) {
		this.languageAttributeName = languageAttribute;
	}

	/**
	 * Sets the pgpAttribute
	 * 
	 * @param pgpAttribute
	 */
	public void setPgpAttributeName(String pgpAttribute) {
		this.pgpAttributeName = pgpAttribute;
	}

	/**
	 * Sets the name of the attribute that a password change replaces
	 * 
	 * @param passwordAttributename
	 */
	public void setPasswordAttributename(String passwordAttributename) {
		this.passwordAttributename = passwordAttributename;
	}

}
