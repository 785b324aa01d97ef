package com.quatetro.dispatcher.service;

import com.quatetro.dispatcher.OpenHRServer;
import com.quatetro.dispatcher.ServiceMessage;
import com.quatetro.dispatcher.exception.ServiceException;
import com.quatetro.dispatcher.message.HRMsgCloseVirtualSession;
import com.quatetro.dispatcher.message.HRResultCloseVirtualSession;
import com.quatetro.dispatcher.service.login.LoginModuleBasedService;
import com.quatetro.io.HRReaderHelper;
import com.quatetro.openhr.msg.MessageDescription;

import java.io.IOException;
import java.io.Writer;

import org.apache.commons.lang.StringUtils;

/**
 * Logs out a user.
 */
public class LogoutService extends LoginModuleBasedService {

	public LogoutService() {
		super("**LOGOUT");
	}

	protected void processConcrete(ServiceMessage message, HRReaderHelper helper)
			throws ServiceException {

		java.io.Writer writer = null;

		try {

			if (logger.isDebugEnabled()) {
				logger.debug("Processing a logout request <"
						+ message.getServiceName() + "> ...");
			}

			writer = message.getWriter();

			// Skips the uninteresting part of the message
			helper.skip(ServiceMessage.HEADER_LENGTH);

			// Login module's hint: not used on logout
			helper.skip(20L);

			// Virtual session ID
			String virtualSessionId = helper.readString(64);

			if (StringUtils.isBlank(virtualSessionId)) {
				throw new IllegalArgumentException(
						"No virtual session ID provided, unable to logout user");
			}

			// Only if a security mechanism is enabled
			if (OpenHRServer.getConfiguration().getSecurityLevel()
					.isSecurityEnabled()) {

				// Unregisters this user from the vault
				OpenHRServer.getCredentialVault().unregisterUser(
						virtualSessionId);
			}

			HRResultCloseVirtualSession response = destroyVirtualSession(virtualSessionId);

			if (!response.isOk()) {
				throw new com.quatetro.openhr.exception.SecurityException(
						"Unable to destroy virtual session ID");
			}

			// Answers back to client
			writer.write(MessageDescription.R_DISPATCHER.getCode());
			writer.write(response.getReturnCode());

			writer.flush();
			writer.close();

		} catch (Exception e) {
			throw new ServiceException(e);
		}
	}

	/**
	 * Asks the mainframe-based legacy system to destroy a provided virtual
	 * session.
	 * 
	 * @param virtualSessionId
	 *            The ID of the virtual session to destroy
	 * @return The result from the closing
	 * @throws com.quatetro.openhr.exception.SecurityException
	 *             If the virtual session cannot be destroyed
	 */
	private HRResultCloseVirtualSession destroyVirtualSession(
			String virtualSessionId) throws com.quatetro.openhr.exception.SecurityException {

		HRMsgCloseVirtualSession request = new HRMsgCloseVirtualSession();
		request.setVirtualSessionId(virtualSessionId);

		HRResultCloseVirtualSession response = null;

		try {

			// CLOSE_VIRTUAL_SESSION
			response = (HRResultCloseVirtualSession) OpenHRServer.getContext()
					.sendMessage(request);

		} catch (IOException e) {
			throw new com.quatetro.openhr.exception.SecurityException(
					"I/O error when processing a CLOSE_SESSION request", e);
		}

		return response;
	}
}
