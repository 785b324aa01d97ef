/*
 * Serves *TRACE requests that switch the server's request tracing on or off or report whether it
 * is on. After the message header, one character selects the action. Each reply starts with that
 * action's id and a one-character state id, and disabling an active trace also returns the full
 * text of the trace file.
 */
package com.quatetro.dispatcher.service;

import com.quatetro.dispatcher.OPHRSLogger;
import com.quatetro.dispatcher.OpenHRServer;
import com.quatetro.dispatcher.ServiceMessage;
import com.quatetro.dispatcher.exception.ReadWriteException;
import com.quatetro.dispatcher.exception.ServiceException;
import com.quatetro.dispatcher.response.SimpleResponseHandler;
import com.quatetro.io.HRReaderHelper;
import com.quatetro.logging.Log;
import com.quatetro.openhr.msg.HRMsgTrace;
import com.quatetro.openhr.msg.HRResultTrace;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Arrays;

import org.apache.commons.io.IOUtils;

public class TraceService extends ContextAwareService {

	private final Log logger = OPHRSLogger.main;

	public TraceService() {
		super("*TRACE");
	}

	@Override
	protected void processConcrete(ServiceMessage msg, HRReaderHelper oReader) throws ServiceException {
		try {
			// Skip reserved area (1+4+184)
			oReader.skip(ServiceMessage.HEADER_LENGTH);
			// The action is mapped from one character; any action other than ENABLE, DISABLE and
			// GET_STATE fails with a ServiceException that lists all actions.
			HRMsgTrace.Action action = HRMsgTrace.Action.byId(oReader.readChar());
			switch (action) {
				case ENABLE:
					enableTrace(msg);
					break;
				case DISABLE:
					disableTrace(msg);
					break;
				case GET_STATE:
					getState(msg);
					break;
				default:
					throw new ServiceException("Unsupported action <" + action + ">. Valid actions are [" + Arrays.asList(HRMsgTrace.Action.values()) + "]");
			
			}
		} catch (IOException ioEx) {
			// I/O errors from reading the request or the trace file are rethrown as
			// ServiceException, with the cause kept.
			throw new ServiceException("I/O error when processing service", ioEx);
		}
	}

	private void disableTrace(ServiceMessage msg)
			throws ReadWriteException, ServiceException, IOException {
		// When tracing is already off, the reply is just two characters: the DISABLE id and
		// ALREADY_DISABLED.
		if (!OpenHRServer.isRequestTraceEnabled()) {
			if (logger.isDebugEnabled()) {
				logger.debug("Trace is already disabled");
			}
			HRResultTrace.State state = HRResultTrace.State.ALREADY_DISABLED;
			SimpleResponseHandler responseHandler = new SimpleResponseHandler(msg);
			responseHandler.append(Character.toString(HRMsgTrace.Action.DISABLE.getId()), 1);
			responseHandler.append(Character.toString(state.getId()), 1);
			responseHandler.handleResponse();
		} else {
			if (logger.isDebugEnabled()) {
				logger.debug("Reading traces ...");
			}
			File traceFile = OpenHRServer.getRequestTrace().getFile();
			// A missing trace file fails before disableRequestTrace() is called, so tracing stays
			// on.
			if (!traceFile.exists()) {
				throw new ServiceException("Unable to find trace file <" + traceFile.getAbsolutePath() + ">");
			}
			String traces = null;
			FileReader reader = null;
			// The whole file is read into memory before tracing is disabled, and the reader is
			// closed whether or not the read succeeds.
			try {
				reader = new FileReader(traceFile);
				traces = IOUtils.toString(reader);
			} finally {
				if (reader != null) {
					IOUtils.closeQuietly(reader);
				}
			}
			if (logger.isDebugEnabled()) {
				logger.debug("Disabling trace ...");
			}
			OpenHRServer.disableRequestTrace();
			HRResultTrace.State state = HRResultTrace.State.DISABLED;

			SimpleResponseHandler responseHandler = new SimpleResponseHandler(msg);
			responseHandler.append(Character.toString(HRMsgTrace.Action.DISABLE.getId()), 1);
			responseHandler.append(Character.toString(state.getId()), 1);
			// Sends an eight-digit, zero-padded length and then the text itself: 1234 characters
			// go out as 00001234 followed by those 1234 characters.
			responseHandler.append(new DecimalFormat("00000000").format(traces.length()), 8);
			responseHandler.append(traces, traces.length());

			responseHandler.handleResponse();
		}
	}

	private void enableTrace(ServiceMessage msg) throws ReadWriteException {
		HRResultTrace.State state = null;
		// Enabling is idempotent: an active trace is left alone and reported as ALREADY_ENABLED
		// instead of ENABLED.
		if (OpenHRServer.isRequestTraceEnabled()) {
			if (logger.isDebugEnabled()) {
				logger.debug("Trace is already enabled");
			}
			state = HRResultTrace.State.ALREADY_ENABLED;
		} else {
			if (logger.isDebugEnabled()) {
				logger.debug("Enabling trace ...");
			}
			OpenHRServer.enableRequestTrace();
			state = HRResultTrace.State.ENABLED;
		}

		SimpleResponseHandler responseHandler = new SimpleResponseHandler(msg);
		responseHandler.append(Character.toString(HRMsgTrace.Action.ENABLE.getId()), 1);
		responseHandler.append(Character.toString(state.getId()), 1);
		responseHandler.handleResponse();
	}

	private void getState(ServiceMessage msg) throws ReadWriteException {
		HRResultTrace.State state = null;
		// Only reads the flag; the reply is the GET_STATE id plus ENABLED or DISABLED.
		if (OpenHRServer.isRequestTraceEnabled()) {
			if (logger.isDebugEnabled()) {
				logger.debug("Trace is enabled");
			}
			state = HRResultTrace.State.ENABLED;
		} else {
			if (logger.isDebugEnabled()) {
				logger.debug("Trace is disabled");
			}
			state = HRResultTrace.State.DISABLED;
		}

		SimpleResponseHandler responseHandler = new SimpleResponseHandler(msg);
		responseHandler.append(Character.toString(HRMsgTrace.Action.GET_STATE.getId()), 1);
		responseHandler.append(Character.toString(state.getId()), 1);
		responseHandler.handleResponse();
	}

}
