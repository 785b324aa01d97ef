package com.quatetro.dispatcher.security;

import com.quatetro.dispatcher.OpenHRServer;
import com.quatetro.dispatcher.ServiceMessage;
import com.quatetro.dispatcher.message.HRMsgGetUserDescription;
import com.quatetro.dispatcher.message.HRResultGetUserDescription;
import com.quatetro.dispatcher.utils.Configuration;
import com.quatetro.dispatcher.utils.SecurityLevel;
import com.quatetro.io.PasswordUtils;
import com.quatetro.openhr.IHRSessionUser;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Iterator;

import org.apache.commons.lang.StringUtils;

/**
 * The vault contains credentials for all managed users. Each entry inside the vault can be
 * uniquely identified thanks to its virtual sessionId. <br>
 * Entries are removed by <code>CredentialVault.unregisterUser()</code> or, once idle, by
 * <code>CredentialVault.cleanIdleUsers()</code>.
 * 
 */
public class CredentialVault {

	/** User credentials by virtual session id */
	private Hashtable<String, UserCredentials> credentials;

	private Configuration configuration;

	private String techUserCode;
	private String techUserPassword;
	private String newTechUserPassword;

	private final String techVirtualSessionID = IHRSessionUser.VIRTUAL_SESSION_ID;

	public CredentialVault(Configuration configuration) {
		this.credentials = new Hashtable<String, UserCredentials>();
		this.configuration = configuration;
		this.techUserCode = configuration.getUserId();
		this.techUserPassword = configuration.getUserPassword();
		this.newTechUserPassword = configuration.getNewUserPassword();
	}

	public synchronized void registerUser(String virtualSessionId, UserCredentials userCredentials) {
		if(this.configuration.isCipherPasswordEnabled() ) {
			try {
				userCredentials.setPassword(PasswordUtils.decipher(userCredentials.getPassword()));
			} catch (Exception ex){
				// keep the password as given
			}
			try {
				userCredentials.setNewPassword(PasswordUtils.decipher(userCredentials.getNewPassword()));
			} catch (Exception ex){
				// keep the password as given
			}
		}
		this.credentials.put(StringUtils.trim(virtualSessionId), userCredentials);
	}

	public synchronized void unregisterUser(String virtualSessionId) {
		this.credentials.remove(virtualSessionId.trim());
	}
	
	private UserCredentials getUserCredentialsFromVirtualSession(String virtualSessionId) throws IOException {
		HRResultGetUserDescription response;
		HRMsgGetUserDescription request;
		request = new HRMsgGetUserDescription();
		request.setVirtualSessionId(virtualSessionId);
		response = (HRResultGetUserDescription) OpenHRServer.getContext().sendMessage(request);
		HRResultGetUserDescription.Description userDescription = response.getUserDescription();
		if (userDescription == null) {
			throw new IOException("No virtual session <" + virtualSessionId + ">: return code " + response.getReturnCode());
		}
		UserCredentials userCredentials = new UserCredentials();
		userCredentials.setUserCode(userDescription.getUserId());
		
		// The buffer is a sequence of entries: 8-char attribute name, 4-digit length, value
		String buffer = userDescription.getBuffer();
        String attr, value = null;
        int lg;
        int bufferLength = buffer.length();

        for (int n = 0; n < bufferLength-1;) {
            attr = buffer.substring(n, n + 8);
            n += 8;
            lg = Integer.parseInt(buffer.substring(n, n + 4));
            n += 4;
            if (lg > 0) {
                value = buffer.substring(n, n + lg);
            } else {
                value = StringUtils.repeat(" ", 8);
            }
			if ( attr.equals("RACFPASS") ) {
				userCredentials.setPassword(value);
				break;
			}
			n = n+lg-1;
			n++;
		}
		userCredentials.setNewPassword(StringUtils.repeat(" ", 8));
		return userCredentials;
	}

	private UserCredentials getCredentials(String virtualSessionId) {
		return this.credentials.get(StringUtils.trim(virtualSessionId));
	}

	public synchronized String getUserCode(String virtualSessionId) {
		UserCredentials userCredential = null;

		if (StringUtils.isBlank(virtualSessionId) || virtualSessionId.equalsIgnoreCase(this.techVirtualSessionID)) {
			return this.techUserCode;
		}

		userCredential = getCredentials(virtualSessionId);

		if (userCredential != null) {
			return userCredential.getUserCode();
		}

		// Still not registered for this request, try to get user credentials
		// from virtual session
		try {
			userCredential = getUserCredentialsFromVirtualSession(virtualSessionId);
			registerUser(virtualSessionId, userCredential);
		} catch (IOException ex) {
			// no credentials available for user
			return null;
		}
		
		return userCredential.getUserCode();
	}

	public synchronized String getPassword(String virtualSessionId) {
		UserCredentials userCredential = null;

		if (StringUtils.isBlank(virtualSessionId) || virtualSessionId.equalsIgnoreCase(this.techVirtualSessionID)) {
			return this.techUserPassword;
		}

		userCredential = getCredentials(virtualSessionId);

		if (userCredential != null) {
			return userCredential.getPassword();
		}

		return null;
	}

	public synchronized String getNewPassword(String virtualSessionId) {
		UserCredentials userCredential = null;

		if (StringUtils.isBlank(virtualSessionId) || virtualSessionId.equalsIgnoreCase(this.techVirtualSessionID)) {
			return this.newTechUserPassword;
		}

		userCredential = getCredentials(virtualSessionId);

		if (userCredential != null) {
			return userCredential.getNewPassword();
		}

		return null;

	}

	/**
	 * Sets the message's <code>securityChecked</code> flag: a message requiring a user is left
	 * unchecked when security is enabled, every other message is marked as checked.
	 * 
	 * @param message
	 *            a message
	 * @param securityLevel
	 *            the security level
	 * @return always <code>true</code>
	 */

	public boolean checkMessageSecurity(ServiceMessage message, SecurityLevel securityLevel) {

		// Check if the current message must pass through the security middleware.
		if (message.getMessageDescription().isUserRequired()) {
			if (securityLevel.isSecurityEnabled()) {
				message.setSecurityChecked(false);
			} else {
				message.setSecurityChecked(true);
			}
		} else {
			message.setSecurityChecked(true);
		}
		return true;
	}

	public synchronized void cleanIdleUsers(long duree) {
		if (this.credentials.isEmpty()) {
			return;
		}

		long lastTimeAccess = System.currentTimeMillis() - duree;

		// Get an iterator over the virtual session ids
		Iterator<String> iter = this.credentials.keySet().iterator();

		String virtualSessionID;
		UserCredentials userCredential;

		// Remove users idle for longer than the given duration
		while (iter.hasNext()) {
			virtualSessionID = iter.next();
			userCredential = getCredentials(virtualSessionID);
			if (lastTimeAccess > userCredential.getLastAccessTime()) {
				iter.remove();
			}
		}
	}
}
