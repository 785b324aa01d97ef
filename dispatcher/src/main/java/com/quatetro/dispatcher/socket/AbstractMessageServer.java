package com.quatetro.dispatcher.socket;

import com.quatetro.dispatcher.IMessage;
import com.quatetro.dispatcher.MessageListener;
import com.quatetro.dispatcher.OPHRSLogger;
import com.quatetro.dispatcher.SimpleMessage;
import com.quatetro.dispatcher.configuration.ConfigurationKeys;
import com.quatetro.dispatcher.metrology.Sample;
import com.quatetro.dispatcher.metrology.SampleUtils;
import com.quatetro.dispatcher.metrology.SimpleDataRecorder;
import com.quatetro.dispatcher.trace.Trace;
import com.quatetro.dispatcher.utils.DirectoryManager;
import com.quatetro.logging.Log;
import com.quatetro.openhr.msg.HRMessage;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.lang.StringUtils;

/**
 * Base of the socket message servers: subclasses create the server socket, this class accepts the
 * connections on listener threads and hands one SimpleMessage per connection to the executor.
 * 
 * Settings, read under the server's prefix before the subclass's own ones:
 * 
 * [server_prefix].port : port to listen to (optional, default 0: any free port).<br>
 * [server_prefix].bind_address : interface on which the socket is bound (optional, also read as
 * [server_prefix].bindAddress; default all interfaces).<br>
 * [server_prefix].thread_count : number of listener threads (optional, default 3; 0 or less gives
 * 3).<br>
 * [server_prefix].encoding : character encoding of the messages (optional, default global.encoding,
 * then the JVM default).<br>
 * [server_prefix].allowed_message_natures : comma separated natures accepted by this server, among
 * normal, sensitive and privilegied, in any case (optional, default all).
 * 
 * While traces are enabled, a row is appended at each flush to [logs]/[server_prefix]-listeners.trace
 * with the minimum, maximum and mean number of busy listeners and the connections accepted.
 */
public abstract class AbstractMessageServer implements IMessageServer {

	protected final Log logger = OPHRSLogger.main;

	private final String type;

	private String prefix;
	private int configuredPort;
	private String bindAddress;
	private int threadCount;
	private String encoding;
	private final Set<HRMessage.Nature> allowedNatures = new HashSet<HRMessage.Nature>();

	private boolean keepAliveSocketEnabled = false;

	private ServerSocket serverSocket;
	private final List<MessageListener> messageListeners = new ArrayList<MessageListener>();

	/** Listeners not waiting in accept */
	private final AtomicInteger activeCount = new AtomicInteger(0);
	/** Connections accepted since the last trace row */
	private final AtomicInteger requestCount = new AtomicInteger(0);
	/** Connections accepted since the start */
	private final AtomicInteger totalRequestCount = new AtomicInteger(0);
	private final SimpleDataRecorder dataRecorder = new SimpleDataRecorder();
	private final AtomicBoolean logHeader = new AtomicBoolean(true);
	private final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSSS");
	private Trace trace;

	/**
	 * @param type name of the kind of server, e.g. "Unsecured" or "SSL"
	 */
	protected AbstractMessageServer(String type) {
		this.type = type;
	}

	/**
	 * Reads the settings specific to the subclass, after the common ones.
	 */
	protected abstract void handleConfiguration(Configuration config, String propertyPrefix) throws ConfigurationException;

	/**
	 * Creates the server socket, from the configured port and bind address.
	 */
	protected abstract ServerSocket createServerSocket() throws ConfigurationException;

	@Override
	public void configure(Configuration config, String propertyPrefix) throws ConfigurationException {
		this.prefix = propertyPrefix;
		configuredPort = config.getInt(propertyPrefix + "." + ConfigurationKeys.PROPERTY_PORT, 0);
		bindAddress = config.getString(propertyPrefix + "." + ConfigurationKeys.PROPERTY_BIND_ADDRESS, config.getString(propertyPrefix + ".bindAddress"));
		threadCount = config.getInt(propertyPrefix + "." + ConfigurationKeys.PROPERTY_THREAD_COUNT, 3);
		if (threadCount <= 0) threadCount = 3;
		encoding = config.getString(propertyPrefix + "." + ConfigurationKeys.PROPERTY_ENCODING, config.getString(ConfigurationKeys.GLOBAL_ENCODING));

		allowedNatures.clear();
		String[] natures = config.getStringArray(propertyPrefix + "." + ConfigurationKeys.PROPERTY_ALLOWED_MESSAGE_NATURES);
		for (String value : natures) {
			for (String name : StringUtils.split(value, ", ")) {
				try {
					allowedNatures.add(HRMessage.Nature.valueOf(name.toUpperCase(Locale.ROOT)));
				} catch (IllegalArgumentException e) {
					throw new ConfigurationException("The property <" + propertyPrefix + ".allowed_message_natures> has an invalid value <" + name + ">. Valid values are normal, sensitive and privilegied");
				}
			}
		}
		if (allowedNatures.isEmpty()) {
			for (HRMessage.Nature nature : HRMessage.Nature.values()) allowedNatures.add(nature);
		}

		handleConfiguration(config, propertyPrefix);
	}

	@Override
	public void start(Executor executor) throws ConfigurationException {
		if (logger.isDebugEnabled()) logger.debug("Creating message server <" + getPrefix() + "> ...");
		serverSocket = createServerSocket();
		trace = new Trace(new File(DirectoryManager.getLogDirName(), getPrefix() + "-listeners.trace"), true);
		activeCount.set(threadCount);
		for (int i = 0; i < threadCount; i++) {
			MessageListener messageListener = new MessageListener(getPrefix() + "-MessageListener-" + i, this, executor);
			if (logger.isDebugEnabled()) logger.debug("Starting message listener <" + messageListener.getName() + "> ...");
			messageListener.start();
			messageListeners.add(messageListener);
		}
		if (logger.isDebugEnabled()) logger.debug("Server <" + getPrefix() + "> successfully started");
	}

	/**
	 * Interrupts the listeners, then closes the server socket, which ends their wait.
	 */
	@Override
	public void stop() throws IOException {
		if (logger.isDebugEnabled()) logger.debug("Message server <" + getPrefix() + "> - Stopping ...");
		for (MessageListener messageListener : messageListeners) {
			messageListener.interrupt();
		}
		messageListeners.clear();
		if (serverSocket != null) {
			serverSocket.close();
		}
		if (logger.isInfoEnabled()) logger.info("1012", getPrefix());
	}

	/**
	 * Waits for the next connection and wraps it in a SimpleMessage. Once the server socket is
	 * closed, throws a SocketException.
	 */
	@Override
	public IMessage waitMessage() throws IOException {
		record(activeCount.decrementAndGet());
		Socket socket;
		try {
			socket = serverSocket.accept();
		} finally {
			record(activeCount.incrementAndGet());
		}
		requestCount.incrementAndGet();
		totalRequestCount.incrementAndGet();
		if (keepAliveSocketEnabled) socket.setKeepAlive(true);
		return new SimpleMessage(getEncoding(), socket);
	}

	private void record(int busyListeners) {
		if (isTraceStarted()) dataRecorder.record(busyListeners);
	}

	@Override
	public String getPrefix() {
		return prefix;
	}

	/**
	 * @return the port listened to once started, the configured port before
	 */
	@Override
	public int getPort() {
		return serverSocket != null ? serverSocket.getLocalPort() : configuredPort;
	}

	@Override
	public String getType() {
		return type;
	}

	@Override
	public String getEncoding() {
		return encoding;
	}

	@Override
	public boolean isMessageNatureAllowed(HRMessage.Nature nature) {
		return allowedNatures.contains(nature);
	}

	/**
	 * @return the configured port, 0 for any free port
	 */
	protected int getConfiguredPort() {
		return configuredPort;
	}

	/**
	 * @return the configured bind address, null when not set
	 */
	protected String getBindAddress() {
		return bindAddress;
	}

	/**
	 * Sets whether keep-alive is enabled on the accepted sockets.
	 */
	protected void setKeepAliveSocketEnabled(boolean keepAliveSocketEnabled) {
		this.keepAliveSocketEnabled = keepAliveSocketEnabled;
	}

	@Override
	public void startTrace() {
		trace.start();
	}

	@Override
	public void stopTrace() {
		trace.stop();
	}

	@Override
	public boolean isTraceStarted() {
		return trace != null && trace.isStarted();
	}

	/**
	 * Appends a row with the listener samples and the connections accepted since the last row.
	 */
	@Override
	public void trace() {
		if (logHeader.compareAndSet(true, false)) {
			StringBuilder builder = new StringBuilder(256);
			builder.append("|");
			builder.append(StringUtils.center("Timestamp", 13));
			builder.append("|");
			builder.append(StringUtils.center("Timestamp", 24));
			builder.append("|");
			builder.append(StringUtils.center("Thread min", 10));
			builder.append("|");
			builder.append(StringUtils.center("Thread max", 10));
			builder.append("|");
			builder.append(StringUtils.center("Thread mean", 11));
			builder.append("|");
			builder.append(StringUtils.center("Thread count", 12));
			builder.append("|");
			builder.append(StringUtils.center("Requests", 8));
			builder.append("|");
			builder.append(StringUtils.center("Total requests", 14));
			builder.append("|");
			trace.trace(builder.toString());
		}

		List<Sample> samples = dataRecorder.flush();
		DecimalFormat format = new DecimalFormat("##############0");
		DecimalFormat decimalFormat = new DecimalFormat("##############0.00");
		Date date = new Date();
		int count = requestCount.get();

		StringBuilder builder = new StringBuilder(256);
		builder.append("|");
		builder.append(StringUtils.leftPad(format.format(date.getTime()), 13));
		builder.append("|");
		builder.append(dateFormat.format(date));
		builder.append("|");
		builder.append(StringUtils.leftPad(format.format(SampleUtils.min(samples)), 10));
		builder.append("|");
		builder.append(StringUtils.leftPad(format.format(SampleUtils.max(samples)), 10));
		builder.append("|");
		builder.append(StringUtils.leftPad(decimalFormat.format(SampleUtils.temporalMean(samples)), 11));
		builder.append("|");
		builder.append(StringUtils.leftPad(Integer.toString(threadCount), 12));
		builder.append("|");
		builder.append(StringUtils.leftPad(Integer.toString(count), 8));
		builder.append("|");
		builder.append(StringUtils.leftPad(Integer.toString(totalRequestCount.get()), 14));
		builder.append("|");

		requestCount.addAndGet(-count);
		trace.trace(builder.toString());
		trace.flush();
	}
}
