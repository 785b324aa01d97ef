/*
 * Answers the *VERSION service with the server release and the minimum client version, both taken
 * from the service context, so a client can judge whether it is compatible. Each value is
 * converted with toString and appended with widths 5 and 6. The header is skipped and the reply is
 * sent only after the reply is assembled.
 */
package com.quatetro.dispatcher.service;

import com.quatetro.dispatcher.ServiceMessage;
import com.quatetro.dispatcher.exception.ReadWriteException;
import com.quatetro.dispatcher.exception.ServiceException;
import com.quatetro.dispatcher.response.SimpleResponseHandler;
import com.quatetro.io.HRReaderHelper;

import java.io.IOException;

/**
 * <p>Return server's version and server's minimum client version compatibility</p>
 */
public class GetVersionService extends ContextAwareService {

	public GetVersionService() {
		super("*VERSION");
	}

	protected void processConcrete(ServiceMessage serviceMessage, HRReaderHelper reader) throws ServiceException 
	{
		if (logger.isDebugEnabled())
			logger.debug("Server's version is <" + getContext().getServerRelease()
					+ "> and minimum client's version is <" + getContext().getMinimumClientVersion() + ">");

		// marshalls response            
		SimpleResponseHandler responseHandler = new SimpleResponseHandler(serviceMessage);
		// The context is queried again here rather than reusing the logged values. The release
		// field is appended first, so the minimum client version follows it.
		responseHandler.append(getContext().getServerRelease().toString(), 5);
		responseHandler.append(getContext().getMinimumClientVersion().toString(), 6);

		try
		{
			// The header is read past only after the reply is built, because it is not needed.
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
