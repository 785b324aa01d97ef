package com.quatetro.dispatcher;

import com.quatetro.commons.io.CountingReader;
import com.quatetro.commons.io.CountingWriter;
import com.quatetro.commons.io.TeeReader;
import com.quatetro.dispatcher.socket.IMessageServer;
import com.quatetro.dispatcher.trace.Trace;
import com.quatetro.dispatcher.utils.Configuration;
import com.quatetro.dispatcher.utils.Header;
import com.quatetro.logging.Log;
import com.quatetro.openhr.msg.HRMessage;
import com.quatetro.openhr.msg.MessageDescription;

import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.time.FastDateFormat;

/** Defines a message. */
public class ServiceMessage {
	private static final Log logger = OPHRSLogger.client;

	// where are separated the fields of the log
	private static final String SEPARATOR = "|";

	// used to log only once
	private static AtomicBoolean logHeader = new AtomicBoolean(true);

	/** Time in milliseconds above which a transaction is logged as a warning */
	private static final int WARNING_THRESHOLD = OpenHRServer.getConfiguration().getWarningThreshold();

	/** Length of the message header in characters */
	public final static int HEADER_LENGTH = 189;

	/** Underlying client message */
	private IMessage message;

	private IMessageServer messageServer;

	/** Input stream */
	private Reader reader;

	/** Keep track of the number of characters read through {@link #reader} */
	private CountingReader countingReader;

	/** Output stream */
	private Writer writer;

	/** Keep track of the number of character written through {@link #writer} */
	private CountingWriter countingWriter;

	/** Header */
	private Header header;

	/** Name of the service that is associated to message message */
	private String serviceName;

	/**
	 * TRUE if the current message has this instance eventually associated with it has already been
	 * checked with regard to security (user account)
	 */
	private boolean securityChecked = false;

	/**
	 * current number of time that this instance has been picked-up off queue and re-queued because
	 * every instance of the current service are busy
	 */
	private int retryCount = 0;

	/**
	 * The time when this instance has been received
	 */
	private long receiveTimestamp = 0;

	/** The time the request was sent to a server process */
	private long forwardTimestamp = 0;

	/** Formatter used to display the reception time */
	private static final FastDateFormat RECEPTION_TIME_FORMATTER = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss.SSS");

	/** Constructor */
	public ServiceMessage(IMessage message, IMessageServer messageServer) {
		this.message = message;
		this.messageServer = messageServer;
	}

	/**
	 * Analyzes the current message in order to extract from it the name of the service and the header
	 * 
	 * @return TRUE if and only if the message is correct
	 */
	public boolean initialize() {
		// Counters are cleared so a rerun starts from zero timings.
		int headerLength = 0;
		boolean success = false;
		retryCount = 0;
		receiveTimestamp = 0;
		forwardTimestamp = 0;

		try {
			reader = message.getReader();

			// code is read at the beginning of the message and is never changed
			// first 8 characters of the header aren't used to define the service name so we read a
			// bit more
			reader.mark(HEADER_LENGTH);
			char[] tmp = new char[20];
			// A short read skips the close-socket check and the message goes on to normal parsing.
			int count = reader.read(tmp);

			// the service name is carried by the last 12 of the first 20 characters
			if (count == 20) {
				// "*CLOSESOCKET" is exactly 12 characters. This early return skips setting
				// forwardTimestamp.
				String serviceName = StringUtils.right(new String(tmp), 12);
				if ("*CLOSESOCKET".equals(serviceName)) {
					if (logger.isDebugEnabled()) {
						logger.debug("Received a CLOSE_SOCKET request. Disposing client message ...");
					}
					message.dispose(); // socket isn't kept
					return false;
				}
			}

			reader.reset();

			// begin of the reception. Count the number of characters read through the reader
			// we also wrap the reader with the decorator pattern
			countingReader = new CountingReader(reader);
			reader = countingReader;

			char[] headerTmp = new char[HEADER_LENGTH];
			try {
				headerLength = reader.read(headerTmp, 0, HEADER_LENGTH);
			}
			catch (IOException e) {
				message.dispose();
				return false;
			}

			// Rewinds so the complete message, header included, is read again by whoever consumes
			// this reader.
			reader.reset(); // go back to the beginning

			if (OpenHRServer.isRequestTraceEnabled()) {
				// copy the data that is read from the message to the request trace (decorator pattern)
				reader = new TeeReader(reader, new StringWriter() {
					// Guards against a second close, so each request is written to the trace only
					// once, and only while the trace is still enabled. The lock on the shared trace
					// keeps concurrent requests from interleaving.
					private boolean closed;

					@Override
					public void close() throws IOException {
						if (!closed && OpenHRServer.isRequestTraceEnabled()) {
							// as soon as the request ends, trace it
							final Trace trace = OpenHRServer.getRequestTrace();
							synchronized (trace) {
								trace.trace(this.toString());
								trace.flush();
							}

							super.close();
							closed = true;
						}
					}
				}, true);
			}

			receiveTimestamp = System.currentTimeMillis();
			// A header shorter than 189 characters is rejected with error 4004 and the message is
			// disposed.
			if (headerLength >= HEADER_LENGTH) {
				header = new Header(new String(headerTmp, 0, headerLength));
				this.serviceName = header.getServiceName();

				Configuration configuration = OpenHRServer.getConfiguration();
				// With COBOL runtime reuse enabled, an unknown service prefix is routed to
				// "Default". Dispatcher messages, whose names start with '*', keep their name.
				if (!isDispatcherSpecificMessage() && configuration.isReuseCobolRuntimeEnabled() && !configuration.prefixExists(this.serviceName)) {
					// use the default service
					this.serviceName = "Default";
				}
				writer = message.getWriter();

				// make the caller see the data that is writen in the socket (decorator pattern)
				countingWriter = new CountingWriter(writer);
				// countingWriter is only set when a header was parsed, which is why logElapsedTime
				// stops on a null header.
				this.writer = countingWriter;

				success = true;
			}
			else {
				logger.error("4004", new Object[] { message.getClientName() });
				message.dispose(); // not kept
			}
		}
		catch (IOException ie) {
			logger.error("3003", ie, new Object[] { message.getClientName() });
			message.dispose();
		}

		// Also reached on failure. The value stays the start of server time until
		// notifyMessageProcessed overwrites it.
		forwardTimestamp = System.currentTimeMillis();
		return success;
	}

	/**
	 * GET Input stream
	 * 
	 * @return
	 */
	public Reader getReader() {
		return this.reader;
	}

	/**
	 * GET Output stream
	 * 
	 * @return
	 */
	public Writer getWriter() {
		return this.writer;
	}

	/** Get the name of the service associated to this message */
	public String getServiceName() {
		return this.serviceName;
	}

	/**
	 * Get the header
	 * 
	 * @return
	 */
	public Header getHeader() {
		return header;
	}

	/** Return the name of the client that attached this message */
	public String getClientName() {
		return message.getClientName();
	}

	/**
	 * @return
	 */
	public String getRequestId() {
		return (message != null ? message.getRequestId() : "--------");
	}

	public String getClientIpAddress() {
		return (message != null ? message.getClientIpAddress() : "");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString() {
		return new ToStringBuilder(this).append("serviceName", serviceName).append("header", header).toString();
	}

	/** @return TRUE if security has been checked with the current message */
	public boolean isSecurityChecked() {
		return securityChecked;
	}

	/** Flag the current message as being security checked */
	public void setSecurityChecked(boolean securityChecked) {
		this.securityChecked = securityChecked;
	}

	/**
	 * Method called to make sure that the current request is finished and that every allocated
	 * resource is released
	 */
	public synchronized void dispose() {
		// Streams are closed quietly, and timings are logged before the underlying message is
		// disposed.
		if (logger.isDebugEnabled()) {
			logger.debug("Disposing service message <" + message.getRequestId() + "> ...");
		}

		// close the streams
		if (writer != null) {
			IOUtils.closeQuietly(writer);
		}

		if (reader != null) {
			IOUtils.closeQuietly(reader);
		}

		if (OPHRSLogger.stopWatch.isInfoEnabled()) {
			logElapsedTime();
		}

		message.dispose();
	}

	/**
	 * Increment the retry count of the current instance that is used to retry to process
	 * the request
	 * 
	 * @return the current request count
	 */
	public int incRetryCount() {
		retryCount++;
		return retryCount;
	}

	/**
	 * Return the amount of time that this ServiceMessage has been waiting in a queue
	 * 
	 * @return
	 */
	public long getWaitDuration() {
		// Before initialize stamps receiveTimestamp, this returns the time since the epoch.
		return System.currentTimeMillis() - receiveTimestamp;
	}

	/** Notify the system that a response has been received */
	public void notifyMessageProcessed() {
		this.forwardTimestamp = System.currentTimeMillis();
	}

	/**
	 * Log header of the watch
	 */
	private void logHeader() {
		StringBuilder buffer = new StringBuilder(512);
		buffer.append(SEPARATOR);
		buffer.append(StringUtils.rightPad("Reception time", 23));

		buffer.append(SEPARATOR);
		buffer.append(StringUtils.rightPad("Request #", 9));

		buffer.append(SEPARATOR);
		buffer.append(StringUtils.leftPad("IP address", 15));

		buffer.append(SEPARATOR);
		buffer.append("ID");

		buffer.append(SEPARATOR);
		buffer.append(StringUtils.rightPad("Request type", 40));

		buffer.append(SEPARATOR);
		buffer.append(StringUtils.rightPad("Request length", 14));

		buffer.append(SEPARATOR);
		buffer.append(StringUtils.rightPad("Response length", 15));

		buffer.append(SEPARATOR);
		buffer.append(StringUtils.rightPad("Thread ID", 20));

		buffer.append(SEPARATOR);
		buffer.append(StringUtils.rightPad("OpenHR time", 11));

		buffer.append(SEPARATOR);
		buffer.append(StringUtils.rightPad("COBOL time", 10));

		buffer.append(SEPARATOR);
		buffer.append(StringUtils.rightPad("Total time", 10));

		buffer.append(SEPARATOR);
		buffer.append(StringUtils.rightPad("Txn", 8));

		buffer.append(SEPARATOR);
		buffer.append(StringUtils.rightPad("Program", 8));

		buffer.append(SEPARATOR);
		buffer.append(StringUtils.rightPad("Virtual session", 64));

		buffer.append(SEPARATOR);
		buffer.append(StringUtils.rightPad("Application", 13));

		buffer.append(SEPARATOR);
		buffer.append(StringUtils.rightPad("Conv", 4));

		buffer.append(SEPARATOR);
		buffer.append(StringUtils.rightPad("Inst", 4));

		buffer.append(SEPARATOR);
		buffer.append(StringUtils.rightPad("Th", 2));

		buffer.append(SEPARATOR);
		buffer.append(StringUtils.rightPad("Role template", 20));

		buffer.append(SEPARATOR);
		buffer.append(StringUtils.rightPad("Role parameter", 64));

		buffer.append(SEPARATOR);

		// log only at info level
		OPHRSLogger.stopWatch.info("1900", new Object[] { buffer.toString() });
	}

	/**
	 * Log the elapsed time for the current message in order to know how long it takes to process a
	 * request
	 */
	private void logElapsedTime() {
		// compareAndSet lets exactly one thread write the column header line.
		if (logHeader.compareAndSet(true, false)) {
			logHeader();
		}

		// A null header means initialize failed, and countingWriter was never created.
		if (header == null) {
			// log nothing; this message will be disposed soon
			return;
		}

		final long endTime = System.currentTimeMillis();
		StringBuilder buffer = new StringBuilder(512);
		buffer.append(SEPARATOR);
		buffer.append(RECEPTION_TIME_FORMATTER.format(new Date(receiveTimestamp)));

		buffer.append(SEPARATOR);
		buffer.append(StringUtils.leftPad(getRequestId(), 9));

		buffer.append(SEPARATOR);
		buffer.append(StringUtils.leftPad(getClientIpAddress(), 15));

		buffer.append(SEPARATOR);
		buffer.append(header.getMessageCode());

		buffer.append(SEPARATOR);
		buffer.append(StringUtils.rightPad(header.getMessageDescription().getLabel(), 40));

		buffer.append(SEPARATOR);
		buffer.append(StringUtils.leftPad(Long.toString(countingReader.getCount()), 14));

		buffer.append(SEPARATOR);
		buffer.append(StringUtils.leftPad(Long.toString(countingWriter.getCount()), 15));

		buffer.append(SEPARATOR);
		buffer.append(StringUtils.rightPad(Thread.currentThread().getName(), 20));

		buffer.append(SEPARATOR);
		// Receive 1000, forward 1250 and end 1900 give an OpenHR time of 250, a COBOL time of 650
		// and a total of 900.
		buffer.append(StringUtils.leftPad(Long.toString(forwardTimestamp - receiveTimestamp), 11));

		buffer.append(SEPARATOR);
		buffer.append(StringUtils.leftPad(Long.toString(endTime - forwardTimestamp), 10));

		buffer.append(SEPARATOR);
		long totalTime = endTime - receiveTimestamp;
		buffer.append(StringUtils.leftPad(Long.toString(totalTime), 10));

		buffer.append(SEPARATOR);
		buffer.append(header.getTransactionCode());

		buffer.append(SEPARATOR);
		buffer.append(header.getProgramName());

		buffer.append(SEPARATOR);
		buffer.append(header.getVirtualSessionId());

		buffer.append(SEPARATOR);
		buffer.append(header.getApplicationId());

		buffer.append(SEPARATOR);
		buffer.append(header.getConversationId());

		buffer.append(SEPARATOR);
		buffer.append(header.getInstanceId());

		buffer.append(SEPARATOR);
		buffer.append(header.getThreadId());

		buffer.append(SEPARATOR);
		buffer.append(header.getRoleTemplate());

		buffer.append(SEPARATOR);
		buffer.append(header.getRoleInstanciationValue());

		buffer.append(SEPARATOR);

		// Only a strictly greater total warns. With a threshold of 5000, a total of 5000 is logged
		// as info.
		if (WARNING_THRESHOLD < totalTime) {
			OPHRSLogger.stopWatch.warn("2900", new Object[] { buffer.toString() });
		}
		else {
			OPHRSLogger.stopWatch.info("1900", new Object[] { buffer.toString() });
		}
	}

	/**
	 * Return TRUE if the client sends a dispatcher specific message
	 * 
	 * @return
	 */
	public boolean isDispatcherSpecificMessage() {
		// A null or blank name is never dispatcher-specific.
		return !StringUtils.isBlank(serviceName) && serviceName.startsWith("*");
	}

	/** Return the message description of the current message */
	public MessageDescription getMessageDescription() {
		return header.getMessageDescription();
	}

	/**
	 * Return the nature of the current message
	 * 
	 * @return
	 */
	public HRMessage.Nature getNature() {
		return getMessageDescription().getNature(this.getHeader().getVirtualSessionId(), this.getHeader().getProgramName());
	}

	/**
	 * Return the {@link IMessageServer} that holds the message contained in the current instance
	 * 
	 * @return
	 */
	public IMessageServer getMessageServer() {
		return messageServer;
	}
}
