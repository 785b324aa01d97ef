package com.quatetro.dispatcher.service;

import com.quatetro.dispatcher.ServiceMessage;
import com.quatetro.dispatcher.exception.ServiceException;
import com.quatetro.io.HRReaderHelper;

/**
 * This is not a service, but is used by dispatcher to enable message
 * processing on the dispatcher client channel. The received message is
 * handed to the matching service of the repository, so the service
 * processing is done within the dispatcher client thread.
 */
public class LocalService extends ContextAwareService {

    public static final String SERVICE_CLOSE_SOCKET = "*CLOSESOCKET";
    
	private ServiceRepository serviceRepository = new ServiceRepository();
	
	public LocalService(String serviceName) {
		super(serviceName);
	}

	protected boolean isServiceSupported(String service)
	{
	    return true;
	}
	
	protected void processConcrete(ServiceMessage serviceMessage, HRReaderHelper reader) throws ServiceException {
		if (logger.isDebugEnabled())
			logger.debug("Processing a local request <" + serviceMessage.getServiceName() + "> ...");
		
		ContextAwareService service = (ContextAwareService) serviceRepository.getService(serviceMessage);
		if (service == null)
			logger.error("Unable to process message for service <" + getServiceName() + ">", new Object[0]);
		else
			service.processConcrete(serviceMessage, reader);
	}	
}
