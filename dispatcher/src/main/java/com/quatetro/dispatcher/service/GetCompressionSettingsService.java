/*
 * Answers the *CMPCFG service with the constant text ENABLED. It skips the header, reads nothing
 * else from the client, and sends the text through a SimpleResponseHandler.
 */
package com.quatetro.dispatcher.service;

import com.quatetro.dispatcher.ServiceMessage;
import com.quatetro.dispatcher.exception.ServiceException;
import com.quatetro.dispatcher.response.SimpleResponseHandler;
import com.quatetro.io.HRReaderHelper;

import java.io.IOException;

/**
 * Return HR Server compression settings.
 */
public class GetCompressionSettingsService extends ContextAwareService {

	public GetCompressionSettingsService() {
		super("*CMPCFG");
	}
	
	protected void processConcrete(ServiceMessage serviceMessage, HRReaderHelper reader) throws ServiceException 
	{
		SimpleResponseHandler responseHandler = new SimpleResponseHandler(serviceMessage, "ENABLED");
		try
		{
			reader.skip(ServiceMessage.HEADER_LENGTH); // unused bytes;
			responseHandler.handleResponse();
		}
		catch (IOException ex)
		{
			// A failure while skipping the header or writing the reply surfaces with the
			// IOException kept as its cause.
			throw new ServiceException("I/O error when processing service", ex);
		}
	}
}
