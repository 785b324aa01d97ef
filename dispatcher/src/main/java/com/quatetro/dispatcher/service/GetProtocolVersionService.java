/*
 * Answers the *PROTOVS service with the protocol version followed by the server's long release
 * string. The whole reply is assembled before the reader is touched: the major and minor numbers
 * are appended with width 5 each, then the long version's length with width 3, then the long
 * version itself.
 */
package com.quatetro.dispatcher.service;

import com.quatetro.Release;
import com.quatetro.dispatcher.ServiceMessage;
import com.quatetro.dispatcher.exception.ReadWriteException;
import com.quatetro.dispatcher.exception.ServiceException;
import com.quatetro.dispatcher.response.SimpleResponseHandler;
import com.quatetro.io.HRReaderHelper;
import com.quatetro.openhr.HRProtocolVersion;

import java.io.IOException;

/**
 * Return protocol version used by OpenHR server, followed by the server's long version.
 */
public class GetProtocolVersionService extends ContextAwareService {

	/**
	 * Fixed at 1.1, so every call reports this constant, whatever the server context holds.
	 */
	private static final HRProtocolVersion PROTOCOL_VERSION = new HRProtocolVersion(1, 1);
	
	public GetProtocolVersionService() {
		super("*PROTOVS");
	}
	
	protected void processConcrete(ServiceMessage serviceMessage, HRReaderHelper reader) throws ServiceException 
	{
		if (logger.isDebugEnabled())
			logger.debug("Protocol version is <" + PROTOCOL_VERSION + ">");

		// marshalls response            
		SimpleResponseHandler responseHandler = new SimpleResponseHandler(serviceMessage);
		responseHandler.append(Integer.toString(PROTOCOL_VERSION.getMajor()), 5);
		responseHandler.append(Integer.toString(PROTOCOL_VERSION.getMinor()), 5);
		// The length is sent ahead of the text so the client knows how many characters to read.
		// For example, a 20-character release string is sent as the length 20 followed by those 20
		// characters.
		int longVersionLength = Release.LongVersion.length();
		responseHandler.append(Integer.toString(longVersionLength), 3);
		responseHandler.append(Release.LongVersion, longVersionLength);
		
		try
		{
			// The header is skipped only after the reply is built, since nothing in it is needed.
			reader.skip(ServiceMessage.HEADER_LENGTH); // unused bytes;
			responseHandler.handleResponse();
		}
		catch (ReadWriteException ex)
		{
			throw new ServiceException("Read/Write error when processing service", ex);
		}
		catch (IOException ex)
		{
			throw new ServiceException("Read/Write error when processing service", ex);
		}
	}
}
