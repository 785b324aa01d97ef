/*
 * Base for dispatcher services that hold an injected ServerContext and leave only processConcrete
 * to subclasses. process checks that the message names this service, marks it processed, wraps its
 * reader and delegates. It then disposes the message on normal return and in both catch branches.
 * A SystemErrorException is written back as a fixed-layout system error record, and any other
 * Exception is logged and reported through DispatcherUtils.sendSystemError. checkTimeOut and
 * processMessageWithSecurityEnabled are final and empty, so subclasses cannot override them.
 */
package com.quatetro.dispatcher.service;

import com.quatetro.dispatcher.IDispatcherService;
import com.quatetro.dispatcher.OPHRSLogger;
import com.quatetro.dispatcher.ServerContext;
import com.quatetro.dispatcher.ServiceMessage;
import com.quatetro.dispatcher.exception.ServiceException;
import com.quatetro.dispatcher.message.SystemError;
import com.quatetro.dispatcher.message.SystemErrorException;
import com.quatetro.dispatcher.utils.DispatcherUtils;
import com.quatetro.io.HRReaderHelper;
import com.quatetro.io.HRWriterHelper;
import com.quatetro.logging.Log;
import com.quatetro.openhr.msg.MessageDescription;
import com.quatetro.util.TString;

import org.apache.commons.lang.StringUtils;

public abstract class ContextAwareService implements IDispatcherService {

	private final String serviceName;

	protected final Log logger = OPHRSLogger.service;

	/**
	 * Set from outside through setContext; this class reads it only through getContext.
	 */
	private ServerContext context;

	public ContextAwareService(String serviceName) {
		this.serviceName = serviceName;
	}

	public ServerContext getContext() {
		return context;
	}

	public void setContext(ServerContext context) {
		this.context = context;
	}

	/**
	 * Logs the error, then tries to send a "LO"/"IN" system error whose text is the service name,
	 * "[9010]" and the throwable's message. A failed send is ignored, and the message is disposed
	 * in either case.
	 */
	private void handleThrowable(ServiceMessage msg, Throwable e) {
		logger.error("9010", e, new Object[] {});
		try {
			DispatcherUtils.sendSystemError(msg.getWriter(), "LO", "IN", getServiceName() + ": [9010] " + e.getMessage());
		} catch (Exception e1) {
			// the error could not be sent back; nothing more to do
		} finally {
			msg.dispose();
		}
	}

	@Override
	public final String getServiceName() {
		return serviceName;
	}

	@Override
	public final void checkTimeOut(long currentTime) {
	}

	@Override
	public final void processMessageWithSecurityEnabled(ServiceMessage msg) {
	}

	@Override
	public void stop() throws Exception {
	}

	@Override
	public final void process(ServiceMessage msg) {
		try {
			// A message for another service name is not processed and gets no reply, but it is
			// still disposed below.
			if (isServiceSupported(msg.getServiceName())) {
				msg.notifyMessageProcessed();
				// prepare reader helper
				HRReaderHelper reader = new HRReaderHelper(msg.getReader());
				processConcrete(msg, reader);

			}
			// Skipped when processConcrete throws; the catch branches dispose the message instead.
			msg.dispose();
		} catch (SystemErrorException e) {
			logger.error("9010", e, new Object[] {});
			try {
				HRWriterHelper hrwriter = new HRWriterHelper(msg.getWriter());

				SystemError error = e.getSystemError();

				hrwriter.writeString(MessageDescription.R_SYSTEM_ERROR.getCode());
				hrwriter.writeString(error.getErrorType(), 1);
				hrwriter.writeString(error.getOrderType(), 1);
				hrwriter.writeString(error.getProgram(), 3);
				hrwriter.writeString(error.getFunction(), 2);
				// When the error type, order type, program and function are all empty, a short
				// record with only zones 1 and 2 is written. Otherwise the sub-function, five
				// zones and a variable-length message follow.
				if (TString.isEmpty(error.getErrorType()) && TString.isEmpty(error.getOrderType()) && TString.isEmpty(error.getProgram())
						&& TString.isEmpty(error.getFunction())) {
					hrwriter.writeString(error.getErrorZone1(), 30);
					hrwriter.writeString(error.getErrorZone2(), 30);
				} else {
					hrwriter.writeString(error.getSubFunction(), 2);
					hrwriter.writeString(error.getErrorZone1(), 30);
					hrwriter.writeString(error.getErrorZone2(), 30);
					hrwriter.writeString(error.getErrorZone3(), 30);
					hrwriter.writeString(error.getErrorZone4(), 30);
					hrwriter.writeString(error.getErrorZone5(), 30);
					hrwriter.writeVariableString(error.getMessage(), 3);
				}
			} catch (Exception e1) {
				// the error could not be sent back; nothing more to do
			} finally {
				msg.dispose();
			}
		} catch (Exception e) {
			// A blank message is replaced by the cause's message when there is a cause. For
			// example, a wrapper with no message around a cause reading "disk full" is reported as
			// "<service>: [9010] disk full".
			if (StringUtils.isBlank(e.getMessage())) {
				if (e.getCause() != null)
					handleThrowable(msg, e.getCause());
				else
					handleThrowable(msg, e);
			} else
				handleThrowable(msg, e);
		}
	}

	/**
	 * Uses an exact, case-sensitive match on the name; subclasses may override it to accept other
	 * names.
	 */
	protected boolean isServiceSupported(String serviceName) {
		return getServiceName().equals(serviceName);
	}

	protected abstract void processConcrete(ServiceMessage msg, HRReaderHelper reader) throws ServiceException;
}
