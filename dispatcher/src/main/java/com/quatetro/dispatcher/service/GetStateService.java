/*
 * Answers the *STATE service with READY once OpenHRServer reports that it is initialized, and WAIT
 * before that, so a client can poll until the server is usable. The word comes from a static flag
 * read at call time. It is appended with width 5 and sent after the header is skipped.
 */
package com.quatetro.dispatcher.service;

import com.quatetro.dispatcher.OpenHRServer;
import com.quatetro.dispatcher.ServiceMessage;
import com.quatetro.dispatcher.exception.ReadWriteException;
import com.quatetro.dispatcher.exception.ServiceException;
import com.quatetro.dispatcher.response.SimpleResponseHandler;
import com.quatetro.io.HRReaderHelper;

import java.io.IOException;

/**
 * Return HR Server state. Return "READY" when OpenHR server is initialized, "WAIT" otherwise.
 */
public class GetStateService extends ContextAwareService {

	public GetStateService() {
		super("*STATE");
	}
	
	protected void processConcrete(ServiceMessage serviceMessage, HRReaderHelper reader) throws ServiceException 
	{
		String state = OpenHRServer.isInitialized() ? "READY" : "WAIT";

		if (logger.isDebugEnabled())
			logger.debug("Server's state is <" + state + ">");
		
		SimpleResponseHandler responseHandler = new SimpleResponseHandler(serviceMessage);
		// Width 5 fits READY exactly; WAIT is one character shorter.
		responseHandler.append(state, 5);
		
		try
		{
			reader.skip(ServiceMessage.HEADER_LENGTH); // unused bytes;
			responseHandler.handleResponse();
		}
		catch (ReadWriteException ex)
		{
			// Both failure kinds are wrapped with the same message, so callers see one
			// ServiceException type for either.
			throw new ServiceException("Read/Write error when processing service", ex);
		}
		catch (IOException ex)
		{
			throw new ServiceException("Read/Write error when processing service", ex);
		}
	}	
}
