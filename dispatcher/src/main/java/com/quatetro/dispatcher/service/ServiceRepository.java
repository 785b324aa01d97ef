/*
 * Finds the service that handles a message by its trimmed service name, creating the service on
 * first use and caching it for later messages with the same name. Creation goes through a fixed
 * table of reserved names. A created ContextAwareService receives the server context before it is
 * cached, and a name with no match yields null and an error log.
 */
package com.quatetro.dispatcher.service;

import com.quatetro.dispatcher.IDispatcherService;
import com.quatetro.dispatcher.OPHRSLogger;
import com.quatetro.dispatcher.OpenHRServer;
import com.quatetro.dispatcher.ServiceMessage;
import com.quatetro.logging.Log;
import com.quatetro.util.HRSystemProperty;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class ServiceRepository {

	private static final Log logger = OPHRSLogger.main;
	
	/**
	 * Keyed by trimmed service name and holding only services that were created; a name that
	 * yields null is therefore looked up and tried again on every request.
	 */
	private Map<String, IDispatcherService> services = Collections
			.synchronizedMap(new HashMap<String, IDispatcherService>(20));

	public ServiceRepository() {
		super();
	}

	/**
	 * Synchronized, so two callers asking for the same new name can't both create and register a
	 * service for it. A null message skips the lookup and ends in the error branch, which returns
	 * null.
	 */
	public synchronized IDispatcherService getService(
			final ServiceMessage message) {
		IDispatcherService service = null;
		if (message != null) {
			String serviceName = StringUtils.trim(message.getServiceName());
			service = services.get(serviceName);
			if (service == null) {
				service = createService(message);
				if (service != null) {
					if (service instanceof ContextAwareService) {
						((ContextAwareService) service)
								.setContext(OpenHRServer.getContext());
					}
					// store it 
					services.put(serviceName, service);
					// log it
					if (logger.isDebugEnabled()) {
						logger.debug("Service <" +
								StringUtils.substringAfterLast(service.getClass().getName(), ".") +
								"> has been registered for service name <" + serviceName + ">");
					}
				}
			}
		}
		if (service == null) {
			logger.error("Unable to find suitable service to handle message <"
					+ (message != null ? message.getServiceName() : null) + ">", new Object[] {});
		} else if (logger.isDebugEnabled()) {
			// message is non-null here, because a service is only ever found for a non-null
			// message.
			logger.debug("Service <" + 
					StringUtils.substringAfterLast(service.getClass().getName(), ".") +
					"> will handle service <" + message.getServiceName() + ">"
			);
		}
		return service;
	}

	private IDispatcherService createService(final ServiceMessage message) {
		IDispatcherService service = null;
        String serviceName = StringUtils.trim(message.getServiceName());
		// Names are matched exactly after trimming, so a padded name such as " *PING " still maps
		// to PingService; any unlisted name returns null.
		if ("**LOGIN".equals(serviceName)) {
			service = new LoginService();
		} else if ("**LOGOUT".equals(serviceName)) {
			service = new LogoutService();
		} else if ("*VERSION".equals(serviceName)) {
			service = new GetVersionService();
		} else if ("*FIXBHR".equals(serviceName)) {
			service = new GetServerFixesService();
		} else if ("*FIXMON".equals(serviceName)) {
			service = new GetProgramFixesService();
		} else if ("*STATE".equals(serviceName)) {
			service = new GetStateService();
		} else if ("*GETBLOB".equals(serviceName)) {
			service = new DownloadBlobService();
		} else if ("*CALLSRV".equals(serviceName)) {
			service = new HostingService();
		} else if ("*SRVSEC".equals(serviceName)) {
			service = new GetServiceSecurityService();
		} else if ("*ARCHIV".equals(serviceName)) {
			service = new ArchivingService();
		} else if ("*EXECRQ".equals(serviceName)) {
			service = new ExecuteRequestService();
		} else if ("*TRACE".equals(serviceName)) {
			service = new TraceService();
		} else if ("*PING".equals(serviceName)) {
			service = new PingService();
		} else if ("*CMPCFG".equals(serviceName)) {
			// *CMPCFG gets a service only while the disable-compression property is false;
			// otherwise null is returned and the request is reported as unhandled.
			if (HRSystemProperty.OPENHR_SERVER_DISABLE_COMPRESSION.isFalse()) {
				service = new GetCompressionSettingsService();
			} 
		} else if ("*PROTOVS".equals(serviceName)) {
			service = new GetProtocolVersionService();
		} else if (!message.isDispatcherSpecificMessage()) {
		}
		return service;
	}
}
