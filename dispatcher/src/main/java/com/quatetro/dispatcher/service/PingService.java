/*
 * Skips the request's fixed-length header without reading any body, appends the four-character
 * text "PONG" to a response handler, then sends it, wrapping any I/O failure in a
 * ServiceException.
 */
package com.quatetro.dispatcher.service;

import com.quatetro.dispatcher.ServiceMessage;
import com.quatetro.dispatcher.exception.ServiceException;
import com.quatetro.dispatcher.response.SimpleResponseHandler;
import com.quatetro.io.HRReaderHelper;

import java.io.IOException;

/**
 * Answers a simple PONG to client as a ping.
 */
public class PingService extends ContextAwareService {

	public PingService() {
		super("*PING");
	}

	protected void processConcrete(ServiceMessage message, HRReaderHelper helper)
			throws ServiceException {

		try {

			// Skips the uninteresting part of the message
			helper.skip(ServiceMessage.HEADER_LENGTH);

			SimpleResponseHandler handler = new SimpleResponseHandler(message);
			handler.append("PONG", 4);

			// Called only after the body is appended, so the reply carries the full "PONG" text.
			handler.handleResponse();

		} catch (IOException e) {
			throw new ServiceException("I/O error when processing service", e);
		}
	}
}
