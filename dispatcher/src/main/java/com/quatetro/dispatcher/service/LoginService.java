package com.quatetro.dispatcher.service;

import com.quatetro.dispatcher.OPHRSLogger;
import com.quatetro.dispatcher.OpenHRServer;
import com.quatetro.dispatcher.ServiceMessage;
import com.quatetro.dispatcher.exception.ServiceException;
import com.quatetro.dispatcher.message.HRMsgOpenVirtualSession;
import com.quatetro.dispatcher.message.HRResultOpenVirtualSession;
import com.quatetro.dispatcher.message.SystemErrorException;
import com.quatetro.dispatcher.security.UserCredentials;
import com.quatetro.dispatcher.service.login.ILoginModule;
import com.quatetro.dispatcher.service.login.LoginModuleBasedService;
import com.quatetro.dispatcher.service.login.VirtualSession;
import com.quatetro.dispatcher.service.login.uid.IVirtualSessionIdGenerator;
import com.quatetro.dispatcher.service.login.uid.SimpleVirtualSessionIdGenerator;
import com.quatetro.io.HRReaderHelper;
import com.quatetro.io.PasswordUtils;
import com.quatetro.openhr.IHRRole;
import com.quatetro.openhr.IHRSessionUser;
import com.quatetro.openhr.impl.HRRoleImpl;
import com.quatetro.openhr.msg.MessageDescription;
import com.quatetro.openhr.security.Authentication;
import com.quatetro.openhr.security.Credential;
import com.quatetro.openhr.security.HttpCredential;
import com.quatetro.openhr.security.NewPasswordCredential;
import com.quatetro.openhr.security.Notifications;
import com.quatetro.openhr.security.PasswordCredential;
import com.quatetro.openhr.security.Precision;
import com.quatetro.openhr.security.Role;
import com.quatetro.openhr.security.UserDescription;

import java.io.IOException;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.BeansException;

/**
 * Logs in a user.
 */
public class LoginService extends LoginModuleBasedService {

	/**
	 * The name of the bean to lookup in bean factory to get an
	 * implementation of {@link IVirtualSessionIdGenerator}.
	 */
	private static final String VIRTUAL_SESSION_ID_GENERATOR = "virtual.session.id.generator";

	/**
	 * The "virtual session id" generator.
	 */
	private volatile IVirtualSessionIdGenerator idGenerator;

	/**
	 * Creates a new instance.
	 */
	public LoginService() {
		super("**LOGIN");
	}

	/**
	 * Builds a mainframe legacy look-alike block which contains user's RACF
	 * passwords.
	 * <p>
	 * This buffer matches the followgin structure: <blockquote>
	 * 
	 * <pre>
	 * 00001 * DATA DIVISION FOR PASSWORDS CALLED BY YZSWSEC
	 * 00002 *
	 * 00003  01 XZBATCH-REQUEST.
	 * 00004      05 BAT-RQST-BUFFER              PIC X(4000).
	 * 00005      05 BAT-RQST-BUFFER-CHANGE REDEFINES BAT-RQST-BUFFER.
	 * 00006         10 BAT-RQST-LOGIN-PWD.
	 * 00007            15 BAT-RQST-TYPE-PASSWORD PIC X(8).
	 * 00008            15 BAT-RQST-LNG-PASSWORD  PIC 9(4).
	 * 00009            15 BAT-RQST-TEXT-PASSWORD PIC X(8).
	 * 00010         10 BAT-RQST-NEW-PWD.
	 * 00011            15 BAT-RQST-NEW-PASSWORD  PIC X(8).
	 * 00012            15 BAT-RQST-FILLER        PIC X(16).
	 * 00013         10 BAT-RQST-REST             PIC X(3960).
	 * 
	 * </pre>
	 * 
	 * </blockquote>
	 * 
	 * @param userDescription
	 *            The user's description
	 * @return The appropriate buffer containings the RACF
	 *         login/password/password
	 */
	@SuppressWarnings("unchecked")
	private StringBuffer getMVSPasswordsBuffer(UserDescription userDescription) {

		// Neutral fill
		String password = StringUtils.repeat(" ", 8);

		// Gather existing passwords
		Set<NewPasswordCredential> newPasswordCredentials = userDescription
				.getCredentials(NewPasswordCredential.class);

		// Mandatory field #7: the LOGIN password
		if (!newPasswordCredentials.isEmpty()) {

			// The login password (7) is used as a "new password" (11)

			NewPasswordCredential newPasswordCredential = newPasswordCredentials
					.iterator().next();
			password = newPasswordCredential.getNewPassword();

		} else {

			// No new password
			// So the login password (7) is the PasswordCredential

			Set passwordCredentials = userDescription
					.getCredentials(PasswordCredential.class);

			if (!passwordCredentials.isEmpty()) {

				PasswordCredential passwordCredential = (PasswordCredential) passwordCredentials
						.iterator().next();
				password = passwordCredential.getPassword();
			}
		}

		//
		// Includes into the buffer: this follows the structure above
		//

		StringBuffer passwordsBuffer = new StringBuffer("RACFPASS");

		passwordsBuffer.append(StringUtils.leftPad(Integer.toString(password
				.length()), 4, "0"));
		// Ciphered, as CredentialVault.registerUser deciphers the password taken from here
		passwordsBuffer.append(PasswordUtils.cipher(password));

		return passwordsBuffer;
	}

	/**
	 * {@inheritDoc} {@link LoginModuleBasedService#processConcrete(com.quatetro.dispatcher.ServiceMessage, HRReaderHelper)}
	 */
	protected void processConcrete(final ServiceMessage message, HRReaderHelper helper)
			throws ServiceException {

		// Data which can be used if an exception occurs
		java.io.Writer writer = null;
		String loginId = null;
		String loginModuleHint = null;
		HttpCredential httpCredential = null;

		try {

			if (logger.isDebugEnabled()) {
				logger.debug("Processing a login request <"
						+ message.getServiceName() + "> ...");
			}

			writer = message.getWriter();

			// Skips the uninteresting part of the message
			helper.skip(ServiceMessage.HEADER_LENGTH);

			// Current application ID
			String applicationId = message.getHeader().getApplicationId();

			if (logger.isDebugEnabled()) {
				logger.debug("Reading login module hint ...");
			}

			// The login module's hint
			loginModuleHint = StringUtils.trimToEmpty(helper.readString(20));

			if (logger.isDebugEnabled()) {
				logger.debug("Login module hint is <" + loginModuleHint + ">");
			}

			if (logger.isDebugEnabled()) {
				logger.debug("Deserializing user's description ...");
			}

			// Deserializes the UserDescription object
			UserDescription userDescription = (UserDescription) helper
					.readSerializable(6, UserDescription.class, Role.class, Credential.class);

			if (userDescription == null) {
				throw new IllegalArgumentException(
						"No user description provided, unable to login user");
			}

			if (logger.isDebugEnabled()) {
				logger.debug("Successfully deserialized user's description: "
						+ userDescription);
			}

			loginId = userDescription.getLoginId();

			// Logs authentication info
			httpCredential = null;
			Set<HttpCredential> httpCredentials = userDescription
					.getCredentials(HttpCredential.class);
			if (httpCredentials != null && !httpCredentials.isEmpty()) {
				httpCredential = httpCredentials.iterator()
						.next();
			}

			// Now removes credentials for security purpose
			Iterator<HttpCredential> iter = httpCredentials.iterator();
			while (iter.hasNext()) {
				userDescription.removeCredential(iter.next());
			}

			logAuth("1201", loginId, loginModuleHint,
					httpCredential);

			// Get the precision mode
			Precision precision = Precision.byValue(helper
					.readUnsignedInteger(1));

			// Retrieves the language
			char language = helper.readChar();

			// Builds the login module
			ILoginModule loginModule = buildLoginModule(loginModuleHint,
					language);

			if (logger.isDebugEnabled()) {
				logger.debug("Performing LoginModule's security logic ...");
			}

			// Performs the login module logic
			Notifications notifications = loginModule.process(userDescription);

			// The LoginModule may have modified the LoginID, so need to
			// recomit it
			loginId = userDescription.getLoginId();

			// " Notifications" management
			boolean warningFound;
			boolean errorFound;
			List warnings;
			List errors;

			if (notifications != null) {

				warningFound = notifications.hasWarning();
				errorFound = notifications.hasError();

				warnings = notifications.getWarnings();
				errors = notifications.getErrors();

			} else {

				warningFound = false;
				errorFound = false;

				warnings = Collections.emptyList();
				errors = Collections.emptyList();
			}

			if (logger.isDebugEnabled()) {
				logger.debug("LoginModule returned <" + warnings.size()
						+ "> warnings and <" + errors.size() + "> errors");
			}

			// The virtual session ID for the user
			String virtualSessionId = null;

			// Result from the distant server after SESSION_OPEN
			HRResultOpenVirtualSession result = null;

			// Roles of the user returned by SESSION_OPEN
			List<IHRRole> roles = null;

			if (!errorFound) {

				if (logger.isDebugEnabled()) {
					logger
							.debug("LoginModule's security logic performed");
				}

				// Creates a virtual session identifier for the user (via a UID)
				virtualSessionId = createVirtualSessionId();

				// Setups the virtual session as required by the distant server
				VirtualSession virtualSession = new VirtualSession();

				UserCredentials userCredentials = null;

				if (!OpenHRServer.getConfiguration().getSecurityLevel()
						.isSecurityEnabled()) {

					// Case of no security, no password to prepend with
					virtualSession.setBuffer(userDescription.getBuffer());

				} else {

					// Gets the "password" part
					StringBuffer passwordsBuffer = getMVSPasswordsBuffer(userDescription);

					virtualSession.setBuffer(passwordsBuffer
							+ userDescription.getBuffer());

					// Registers this user into the vault
					userCredentials = new UserCredentials(userDescription
							.getLoginId(), StringUtils.substring(passwordsBuffer.toString(), 12, 20),
							StringUtils.repeat(" ", 8));
				}

				virtualSession.setLabel(userDescription.getLabel());
				virtualSession.setLanguage(userDescription.getLanguage());
				virtualSession.setPgp(userDescription.getPgp());
				virtualSession.setLoginId(userDescription.getLoginId());
				virtualSession.setVirtualSessionId(virtualSessionId);
				virtualSession.setInternal(userDescription.isInternal());
				virtualSession.setRoles(userDescription.getRoles());

				result = createVirtualSession(applicationId, virtualSession,
						precision);

				if (result == null || !result.isOk()) {
					throw new com.quatetro.openhr.exception.SecurityException(
							"Unable to create virtual session");
				}

				roles = result.getRoles();

				// Only if a security mechanism is enabled
				if (!OpenHRServer.getConfiguration().getSecurityLevel()
						.isNone()) {

					if (userCredentials != null) {
						// Registers this user into the vault
						OpenHRServer.getCredentialVault().registerUser(
								virtualSessionId, userCredentials);
					}
				}
			}

			writer.write(MessageDescription.R_DISPATCHER.getCode());

			if (errorFound) {

				writer.write("02");

				writer.write(StringUtils
						.leftPad(Integer.toString(errors.size()), 2, '0'));

				for (Iterator<Authentication.Error> errorIterator = errors
						.iterator(); errorIterator.hasNext();) {

					Authentication.Error curError = errorIterator.next();

					if (curError == null) {
						continue;
					}

					// Writes the error code. If the error code is empty then
					// sends an empty code
					if (!StringUtils.isBlank(curError.getCode())) {
						writer.write(StringUtils.leftPad(curError.getCode(), 6,
								'0'));
					} else {
						writer.write(StringUtils.repeat("0", 6));
					}

					// Writes the associated error message if not empty
					if (!StringUtils.isBlank(curError.getMessage())) {

						writer.write(StringUtils.leftPad(Integer
								.toString(curError.getMessage().length()), 3,
								'0'));

						writer.write(curError.getMessage());

					} else {

						// The label explains there is indeed no message
						String label = "No error message";

						writer.write(StringUtils.leftPad(Integer.toString(label
								.length()), 3, '0'));
						writer.write(label);
					}

				}

			} else {

				if (warningFound) {
					writer.write("01");
				} else {
					writer.write("00");
				}

				writer.write(StringUtils.rightPad(virtualSessionId, 64));
				writer.write(StringUtils.rightPad(result.getUserId(), 25));
				writer.write(StringUtils.rightPad(result.getLabel(), 100));
				writer.write(result.getLanguage());
				writer.write(StringUtils.rightPad(result.getPgp(), 9));

				DateFormat dateFormat = new SimpleDateFormat(
						"yyyy-MM-dd HH.mm.ss");
				writer.write(dateFormat.format(result.getConnectionTimestamp()));
				writer.write(dateFormat.format(result.getLastActivityTimestamp()));

				writer.write(StringUtils.rightPad(result
						.getUserDossierDataStructure(), 2));
				writer.write(StringUtils.leftPad(Integer.toString(result
						.getUserDossierNudoss()), 9, "0"));
				writer.write(StringUtils.leftPad(Integer.toString(result
						.getBuffer().length()), 8, '0'));
				writer.write(result.getBuffer());

				writer.write(StringUtils
						.leftPad(Integer.toString(roles.size()), 3, '0'));
				for (Iterator<IHRRole> it = roles.iterator(); it.hasNext();) {
					((HRRoleImpl) it.next()).write(writer);
				}

				if (warningFound) {

					writer.write(StringUtils.leftPad(Integer
							.toString(warnings.size()), 2, '0'));

					for (Iterator<Authentication.Warning> warningIterator = warnings
							.iterator(); warningIterator.hasNext();) {

						Authentication.Warning curWarning = warningIterator
								.next();

						if (curWarning == null) {
							continue;
						}

						// Writes the warning code. If the warning code is empty
						// then
						// sends an empty code

						if (!StringUtils.isBlank(curWarning.getCode())) {
							writer.write(StringUtils.leftPad(curWarning
									.getCode(), 6, '0'));
						} else {
							writer.write(StringUtils.repeat("0", 6));
						}

						// Writes the associated warning's message if not empty
						if (!StringUtils.isBlank(curWarning.getMessage())) {

							writer.write(StringUtils.leftPad(Integer
									.toString(curWarning.getMessage().length()),
									3, '0'));
							writer.write(curWarning.getMessage());

						} else {

							// The label explains there is indeed no message
							String label = "No warning message";

							writer.write(StringUtils.leftPad(Integer
									.toString(label.length()), 3, '0'));
							writer.write(label);
						}
					}
				}

			}

			writer.flush();
			writer.close();

			if (errorFound) {
				// Something went wrong
				logAuth("1203", loginId, loginModuleHint,
						httpCredential);
			} else {
				// User logged in outstandingly
				logAuth("1202", loginId, loginModuleHint,
						httpCredential);
			}

		} catch (com.quatetro.openhr.exception.SecurityException e) {

			logger.error("9999", e, new Object[0]);

			// Something went wrong
			logAuth("1203", loginId, loginModuleHint,
					httpCredential);

			// Answer legacy OPEN/HR bad stuff

			try {

				writer.write(MessageDescription.R_DISPATCHER.getCode());

				writer.write("02");

				List<Authentication.Error> errors = new ArrayList<Authentication.Error>();
				errors.add(new Authentication.Error("999999", e.getMessage()));

				writer.write(StringUtils
						.leftPad(Integer.toString(errors.size()), 2, '0'));

				for (Iterator<Authentication.Error> iter = errors.iterator(); iter
						.hasNext();) {

					Authentication.Error curError = iter.next();

					// Writes the error code. If the error code is empty then
					// sends an empty code
					if (!StringUtils.isBlank(curError.getCode())) {
						writer.write(StringUtils.leftPad(curError.getCode(), 6,
								'0'));
					} else {
						writer.write(StringUtils.repeat("0", 6));
					}

					// Writes the associated error message if not empty
					if (!StringUtils.isBlank(curError.getMessage())) {

						writer.write(StringUtils.leftPad(Integer
								.toString(curError.getMessage().length()), 3,
								'0'));

						writer.write(curError.getMessage());

					} else {

						// The label explains there is indeed no message
						String label = "No error message";

						writer.write(StringUtils.leftPad(Integer.toString(label
								.length()), 3, '0'));
						writer.write(label);
					}

				}

				writer.flush();
				writer.close();

			} catch (IOException e1) {
				throw new ServiceException(
						"Exception when processing service", e1);
			}

		} catch (com.quatetro.dispatcher.message.SystemErrorException e) {

			// Something went wrong
			logAuth("1203", loginId, loginModuleHint,
					httpCredential);

			throw e;

		} catch (Exception e) {

			// Something went wrong
			logAuth("1203", loginId, loginModuleHint,
					httpCredential);

			throw new ServiceException("Exception when processing service", e);
		}
	}

	/**
	 * Asks the mainframe-based legacy system to create a virtual session for a
	 * provided {@link VirtualSession}.
	 *
	 * @param applicationId
	 *            The ID of the application
	 * 
	 * @param virtualSession
	 *            The {@link VirtualSession} to build
	 * 
	 * @param precision
	 *            The precision mode to use
	 * 
	 * @return The created virtual session
	 * 
	 * @throws com.quatetro.openhr.exception.SecurityException
	 *             If the virtual session cannot be created
	 */
	protected HRResultOpenVirtualSession createVirtualSession(
			final String applicationId, final VirtualSession virtualSession,
			final Precision precision) throws com.quatetro.openhr.exception.SecurityException {

		HRMsgOpenVirtualSession request = new HRMsgOpenVirtualSession();
		request.setApplicationId(applicationId);
		request.setBuffer(virtualSession.getBuffer());
		request.setLabel(virtualSession.getLabel());
		request.setLanguage(virtualSession.getLanguage());
		request.setPgp(virtualSession.getPgp());
		request.setLoginId(virtualSession.getLoginId());
		request.setVirtualSessionId(virtualSession.getVirtualSessionId());
		request.setInternal(virtualSession.isInternal());
		request.setRoles(virtualSession.getRoles());

		if (precision != null) {
			// Explicit precision mode requested
			request.setPrecision(precision);
		}

		HRResultOpenVirtualSession response = null;

		try {

			// OPEN_VIRTUAL_SESSION
			response = (HRResultOpenVirtualSession) OpenHRServer.getContext()
					.sendMessage(request);

		} catch (IOException e) {
			throw new com.quatetro.openhr.exception.SecurityException(
					"I/O error when processing an OPEN_VIRTUAL_SESSION request",
					e);
		}

		return response;
	}

	/**
	 * Creates a virtual session identifier.
	 * 
	 * @return The virtual session id
	 */
	protected String createVirtualSessionId() {

		// Instantiate the bean if required
		if (idGenerator == null) {

			synchronized (this) {

				if (idGenerator == null) {

					try {

						idGenerator = (IVirtualSessionIdGenerator) getContext()
								.getBeanFactory().getBean(
										VIRTUAL_SESSION_ID_GENERATOR);

					} catch (BeansException e) {

						logger
								.error(
										"Unable to retrieve the implementation of "
												+ "IVirtualSessionIdGenerator"
												+ " from bean factory under name <"
												+ VIRTUAL_SESSION_ID_GENERATOR
												+ ">. Check the server's configuration.",
										new Object[0]);

						// we default using the default impl
						idGenerator = new SimpleVirtualSessionIdGenerator();

						logger
								.warn("Default implementation <"
										+ idGenerator.getClass().getName()
										+ " will be used", new Object[0]);
					}

					if (logger.isInfoEnabled()) {
						logger.info("1200",
								new Object[] { idGenerator.getClass().getName() });
					}
				}
			}
		}

		String virtualSessionId = null;

		// Ensures the virtual session ID is not OPHRS special value
		do {
			virtualSessionId = idGenerator.createVirtualSessionId();
		} while (IHRSessionUser.VIRTUAL_SESSION_ID.equals(virtualSessionId));

		return virtualSessionId;
	}

	/**
	 * Logs authentication info.
	 * 
	 * @param messageId
	 *            ID of the applicative message
	 * @param loginId
	 *            The login ID
	 * @param loginModuleHint
	 *            The LoginModule hint
	 * @param httpCredential
	 *            The HTTP crendential, possibly <code>null</code>
	 */
	private static void logAuth(final String messageId, String loginId,
			String loginModuleHint, HttpCredential httpCredential) {

		if (OPHRSLogger.auth.isInfoEnabled()) {

			String remoteAddr = null;
			String remoteHost = null;
			String requestUrl = null;

			if (httpCredential != null) {

				remoteAddr = httpCredential.getRemoteAddr();
				remoteHost = httpCredential.getRemoteHost();
				requestUrl = httpCredential.getRequestUrl();
			}

			// Filters out data

			loginId = StringUtils.defaultIfEmpty(loginId, "Unknown");
			loginModuleHint = StringUtils.defaultIfEmpty(loginModuleHint,
					"Unknown");
			remoteAddr = StringUtils.defaultIfEmpty(remoteAddr, "Unknown");
			remoteHost = StringUtils.defaultIfEmpty(remoteHost, "Unknown");
			requestUrl = StringUtils.defaultIfEmpty(requestUrl, "Unknown");

			// Logs everything

			StringBuilder builder = new StringBuilder();

			builder.append("Login ID <").append(loginId);
			builder.append("> - Hint <").append(loginModuleHint);
			builder.append("> - Remote IP address <").append(remoteAddr)
					.append("/").append(remoteHost);
			builder.append("> - Request URL <").append(requestUrl).append(">");

			if (httpCredential != null) {

				if (OPHRSLogger.auth.isDebugEnabled()) {

					String key;

					for (Iterator<String> keyIterator = httpCredential
							.getHeaders().keySet().iterator(); keyIterator
							.hasNext();) {

						key = keyIterator.next();

						builder.append(" - Header ").append(key).append(" <")
								.append(httpCredential.getHeaders().get(key))
								.append(">");
					}

				} else {

					String key = "user-agent";

					builder.append(" - Header ").append(key).append(" <").append(
							httpCredential.getHeaders().get(key)).append(">");
				}
			}

			OPHRSLogger.auth.info(messageId, new Object[] { builder.toString() });
		}
	}
}
