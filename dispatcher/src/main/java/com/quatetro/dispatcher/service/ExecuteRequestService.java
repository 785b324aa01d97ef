/*
 * Handles the *EXECRQ service. After skipping the message header, it reads a request string and
 * forwards it unchanged through the server context's sendPlain call. It then writes back a reply
 * the client can parse by position: start and end wall-clock times as 15-digit fields, the elapsed
 * time of the call in milliseconds as a 9-digit field, the response length as an 8-digit field,
 * and then the response text itself.
 */
package com.quatetro.dispatcher.service;

import com.quatetro.dispatcher.OPHRSLogger;
import com.quatetro.dispatcher.OpenHRServer;
import com.quatetro.dispatcher.ServiceMessage;
import com.quatetro.dispatcher.exception.ServiceException;
import com.quatetro.dispatcher.response.SimpleResponseHandler;
import com.quatetro.io.HRReaderHelper;
import com.quatetro.logging.Log;

import java.io.IOException;
import java.text.DecimalFormat;

/**
 * <p>Service that can execute a PLAIN request and sends back the result.</p>
 */
public class ExecuteRequestService extends ContextAwareService {

	private final Log logger = OPHRSLogger.main;
	
	public ExecuteRequestService() {
		super("*EXECRQ");
	}
	
	protected void processConcrete(ServiceMessage serviceMessage, HRReaderHelper reader) throws ServiceException
	{
		String request;
		try
		{
			reader.skip(ServiceMessage.HEADER_LENGTH); // unused bytes;
			if (logger.isDebugEnabled())
				logger.debug("Reading payload ...");
			request = reader.readVariableString(8);
			
			if (logger.isDebugEnabled())
				logger.debug("Payload is <" + request + ">");
				
			if (logger.isDebugEnabled())
				logger.debug("Sending plain request to server ...");
			// Both clocks are read directly around sendPlain so that they cover only that call.
			// currentTimeMillis gives the epoch times sent to the client, and nanoTime gives the
			// elapsed time.
			long startTime = System.currentTimeMillis();
			long startRequestTime = System.nanoTime();  
			String response = OpenHRServer.getContext().sendPlain(request);
			long endRequestTime = System.nanoTime();  
			long endTime = System.currentTimeMillis();
			long requestTime = nanosToMillis(endRequestTime - startRequestTime);
			if (logger.isDebugEnabled())
				logger.debug("Plain request successfully sent to server. Response is <" + response + ">");
			
			SimpleResponseHandler handler = new SimpleResponseHandler(serviceMessage);
			// A 13-digit epoch value such as 1700000000000 is sent as 001700000000000, so the
			// reply's payload starts after 15+15+9+8 = 47 characters.
			handler.append(new DecimalFormat("000000000000000").format(startTime), 15);
			handler.append(new DecimalFormat("000000000000000").format(endTime), 15);
			handler.append(new DecimalFormat("000000000").format(requestTime), 9);
			handler.append(new DecimalFormat("00000000").format(response.length()), 8);
			handler.append(response, response.length());
			handler.handleResponse();
		}
		catch (IOException ex)
		{
			throw new ServiceException("I/O error when processing service", ex);
		}
	}
	
	/**
	 * Nanosecond to millisecond
	 */
	private long nanosToMillis(final long timeInNanos)
	{
		// Integer division truncates: 2,999,999 ns gives 2 ms, and anything under 1,000,000 ns
		// gives 0.
		return timeInNanos / 1000000;
	}
}
