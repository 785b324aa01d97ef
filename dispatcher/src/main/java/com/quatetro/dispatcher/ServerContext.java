/*
 * Holds the dispatcher's server-wide state and passes messages to the HR Design server through
 * in-process pipes instead of a network socket. init needs an executor set beforehand. It asks the
 * server for its versions, builds the two Spring bean factories, stops if this build is older than
 * the server's minimum client version, and checks mandatory fixes through a ServerFixManager.
 * sendMessage and sendPlain each create a crossed pair of pipes, run a MessageProcessor on the
 * executor for one end and use the other end on the calling thread. stop destroys the singletons
 * of both factories.
 */
package com.quatetro.dispatcher;

import com.quatetro.Release;
import com.quatetro.dispatcher.exception.InitializationException;
import com.quatetro.dispatcher.message.HRMessage;
import com.quatetro.dispatcher.message.HRMsgGetVersions;
import com.quatetro.dispatcher.message.HRResult;
import com.quatetro.dispatcher.message.HRResultGetVersions;
import com.quatetro.dispatcher.service.event.impl.EventServiceImpl;
import com.quatetro.dispatcher.service.messaging.impl.MessagingServiceImpl;
import com.quatetro.dispatcher.socket.IMessageServer;
import com.quatetro.dispatcher.utils.DirectoryManager;
import com.quatetro.io.SocketBlockReader;
import com.quatetro.io.SocketBlockWriter;
import com.quatetro.logging.Log;
import com.quatetro.openhr.HRFeature;
import com.quatetro.openhr.HRServerRelease;
import com.quatetro.openhr.exception.RequiredFixNotAvailableException;
import com.quatetro.openhr.internal.HRClientVersion;
import com.quatetro.openhr.msg.MessageDescriptionRepository;
import com.quatetro.openhr.topology.IArchiveVolumeFunction;
import com.quatetro.openhr.topology.IFtpLink;
import com.quatetro.openhr.topology.ISystemTopologyProvider;
import com.quatetro.wutil.WStringXmlRes;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.Reader;
import java.io.Writer;
import java.util.concurrent.Executor;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.ListableBeanFactory;
import org.springframework.beans.factory.config.PropertyPlaceholderConfigurer;
import org.springframework.beans.factory.xml.XmlBeanFactory;
import org.springframework.core.io.FileSystemResource;

public class ServerContext implements IStoppable {

	/**
	 * Pseudo IP address indicating that the message is dispatched internally.
	 */
	private static final String DISPATCHER_RESERVED_IP_ADDRESS = "xxx.xxx.xxx.xxx";

	/**
	 * Special message used to dispatch HR Design messages internally through pipes instead of
	 * going through a server socket and a client socket.
	 */
	private static class PipeMessage extends AbstractMessage {

		/**
		 * encoding of text messages
		 */
		private String pageCode;

		/**
		 * Reported as the sender's address; getClientIpAddress falls back to the same reserved
		 * value if this is set to null.
		 */
		private String clientIpAddress = DISPATCHER_RESERVED_IP_ADDRESS;

		/**
		 * The message's own ends of the pipes: what the caller writes to its output stream arrives
		 * on pipedInputStream, and what is written to pipedOutputStream arrives at the caller's
		 * input stream.
		 */
		private PipedInputStream pipedInputStream;
		private PipedOutputStream pipedOutputStream;

		/**
		 * Created lazily on first request and closed by dispose; both stay null if never
		 * requested.
		 */
		private Reader reader;
		private Writer writer;

		/**
		 * Connects a new stream to each given stream in crossed order, so the two sides talk to
		 * each other. The constructors throw IOException if a given stream is already connected to
		 * another pipe.
		 */
		public PipeMessage(PipedInputStream _pipedInputStream, PipedOutputStream _pipedOutputStream, String pageCode)
			throws IOException {
			this.pipedInputStream = new PipedInputStream(_pipedOutputStream);
			this.pipedOutputStream = new PipedOutputStream(_pipedInputStream);
			this.pageCode = pageCode;
		}

		@Override
		public String getClientName() {
			return "localPipe";
		}

		@Override
		public Reader getReader() throws IOException {
			// Built once, on the first call, over the message's input pipe. A non-blank pageCode
			// is used as the charset name, and an unknown name fails with an IOException. A blank
			// or null pageCode falls back to the platform default charset.
			if (reader == null) {
				synchronized (this) {
					if (!StringUtils.isBlank(pageCode)) {
						reader = new SocketBlockReader(new InputStreamReader(pipedInputStream, pageCode));
					} else {
						reader = new SocketBlockReader(new InputStreamReader(pipedInputStream));
					}
				}
			}
			return reader;
		}

		@Override
		public Writer getWriter() throws IOException {
			// Built once, like the reader, over the message's output pipe. The same pageCode rule
			// applies, so both directions use the same encoding.
			if (writer == null) {
				synchronized (this) {
					if (!StringUtils.isBlank(pageCode)) {
						writer = new SocketBlockWriter(8000, new OutputStreamWriter(pipedOutputStream, pageCode));
					} else {
						writer = new SocketBlockWriter(8000, new OutputStreamWriter(pipedOutputStream));
					}
				}
			}
			return writer;
		}

		@Override
		public void dispose() {
			// Closes only the reader and writer; closeQuietly ignores null, so a message that
			// never handed them out is fine. The raw pipes stay open until finalize.
			IOUtils.closeQuietly(reader);
			IOUtils.closeQuietly(writer);
		}

		@Override
		public void finalize() {
			// Also closes the raw pipe ends, which dispose leaves open.
			dispose();
			IOUtils.closeQuietly(pipedInputStream);
			IOUtils.closeQuietly(pipedOutputStream);
		}

		@Override
		public String getClientIpAddress() {
			return clientIpAddress == null ? DISPATCHER_RESERVED_IP_ADDRESS : clientIpAddress;
		}

		@Override
		public boolean isServerMessage() {
			// Marks the message as coming from the dispatcher itself rather than from a remote
			// client.
			return true;
		}
	}

	private static final Log logger = OPHRSLogger.main;

	/**
	 * Bean factory holding the security beans
	 */
	private XmlBeanFactory beanFactory;

	/**
	 * Bean factory used internally to store server services
	 */
	private XmlBeanFactory serviceBeanFactory;

	/**
	 * Must be set through setExecutor before init, which throws if it is null. sendMessage and
	 * sendPlain run their processing on it.
	 */
	private Executor executor;
	/**
	 * Stays UNDEFINED until initVersions succeeds.
	 */
	private HRServerRelease serverRelease = HRServerRelease.UNDEFINED;

	/**
	 * Lowest supported client version
	 */
	private HRClientVersion minimumClientVersion;

	/**
	 * Created in init only after the version check passes. getSystemTopologyProvider needs it and
	 * fails if it is still null.
	 */
	private ServerFixManager fixManager;

	private int sslPort = 0;
	private int rmiPort;

	private SystemTopologyProvider topologyProvider;

	public ServerContext() {
	}

	public HRServerRelease getServerRelease() {
		return serverRelease;
	}

	public HRClientVersion getMinimumClientVersion() {
		return minimumClientVersion;
	}

	/**
	 * Sends HRMsgGetVersions through the server's context and keeps the design server release and
	 * minimum client version from the reply. Any failure, including a reply of another type, is
	 * wrapped in an InitializationException.
	 */
	private void initVersions() throws InitializationException {
		try {
			if (logger.isDebugEnabled())
				logger.debug("Retrieving client & server versions ...");
			HRResultGetVersions result = (HRResultGetVersions)OpenHRServer.getContext().sendMessage(
					new HRMsgGetVersions());
			serverRelease = new HRServerRelease(result.getDesignServerVersion());
			minimumClientVersion = new HRClientVersion(result.getMinimumClientVersion());
			if (logger.isInfoEnabled())
				logger.info("1004", serverRelease);
		} catch (Exception e) {
			throw new InitializationException("Error while getting HRDesign Server version", e);
		}
	}

	/**
	 * Throws if no executor is set or the versions cannot be read. Returns false, after a fatal
	 * log, when this build is too old or a mandatory fix is missing or unreadable. Versions must
	 * come first, because both the client check and the fix manager need them.
	 */
	public boolean init() throws InitializationException {
		if (logger.isDebugEnabled()) {
			logger.debug("Initializing server's context ...");
		}
		if (executor == null) {
			throw new InitializationException("Unable to initialize server's context since executor wasn't set");
		}

		initVersions();
		initBeanFactories();

		// For example, if the server's minimum client version is newer than Release.ShortVersion,
		// compareTo is negative and init stops before any fix is checked.
		if (new HRClientVersion(Release.ShortVersion).compareTo(getMinimumClientVersion()) < 0) {
			logger.fatal("9032", Release.ShortVersion, getMinimumClientVersion());
			return false;
		}

		if (logger.isDebugEnabled()) {
			logger.debug("Retrieving fixes ...");
		}
		fixManager = new ServerFixManager(getServerRelease());
		try {
			fixManager.checkMandatoryFixes();
		} catch (RequiredFixNotAvailableException e) {
			logger.fatal("9031", e.getFixName());
			return false;
		} catch (IOException e) {
			logger.fatal("9043", e);
			return false;
		}
		if (logger.isDebugEnabled()) {
			logger.debug("Fixes successfully retrieved");
		}

		WStringXmlRes.setDefaultLanguage("U");

		if (logger.isInfoEnabled()) {
			logger.info("1109");
		}

		return true;
	}

	/**
	 * Configure Spring and then load all beans definitions (and instantiate them when needed)
	 */
	private void initBeanFactories() {
		// configure bean factories to manage internal server services
		File file = new File(DirectoryManager.getServiceBeanFactoryConfigurationFileName());
		if (logger.isDebugEnabled())
			logger.debug("Configuring service bean factory from file <" + file.getAbsolutePath() + "> ...");
		// Parses the service definitions from the file named by DirectoryManager; a missing or
		// invalid file throws out of init.
		serviceBeanFactory = new XmlBeanFactory(new FileSystemResource(file));
		if (logger.isDebugEnabled())
			logger.debug("Service bean factory successfully configured");
		// Registered by name as ready-made objects, each holding this context, so beans can look
		// them up as event.service and messaging.service.
		serviceBeanFactory.registerSingleton("event.service", new EventServiceImpl(this));
		serviceBeanFactory.registerSingleton("messaging.service", new MessagingServiceImpl(this));

		// configure the other beans
		file = new File(DirectoryManager.getBeanFactoryConfigurationFileName());
		if (logger.isDebugEnabled())
			logger.debug("Configuring security bean factory from file <" + file.getAbsolutePath() + "> ...");
		// The service factory is the parent, so security beans can refer to service beans, but not
		// the other way round.
		beanFactory = new XmlBeanFactory(new FileSystemResource(file), serviceBeanFactory);
		PropertyPlaceholderConfigurer cfg = new PropertyPlaceholderConfigurer();
		// Resolves property placeholders in the security factory's definitions only; the service
		// factory is not post-processed.
		cfg.postProcessBeanFactory(beanFactory);
		if (logger.isDebugEnabled())
			logger.debug("Spring bean factory successfully configured");
	}

	public void setSslPort(int port) {
		sslPort = port;
	}

	public int getSslPort() {
		return sslPort;
	}

	public void setRmiPort(int port) {
		rmiPort = port;
	}

	public int getRmiPort() {
		return rmiPort;
	}

	public ServerFixManager getFixManager() {
		return fixManager;
	}

	public BeanFactory getBeanFactory() {
		return beanFactory;
	}

	public ListableBeanFactory getServiceBeanFactory() {
		return serviceBeanFactory;
	}

	public Executor getExecutor() {
		return executor;
	}

	public void setExecutor(Executor executor) {
		this.executor = executor;
	}

	/**
	 * FTP link configuration as defined in HRDesign topology
	 *
	 */
	public FTPConfiguration getFtpConfiguration(String archiveName) {
		// Returns null for a null name, for a lookup that throws (it is logged) and for a function
		// that is not an archive volume.
		if (archiveName == null)
			return null;

		IArchiveVolumeFunction function = null;
		try {
			// A function of another type fails the cast inside the try, so it is logged and yields
			// null as well.
			function = (IArchiveVolumeFunction)
				getSystemTopologyProvider().getSystemTopology().getEnvironment().getFunction(archiveName);
		} catch (Exception e) {
			logger.error("9999", e);
		}

		if (function == null)
			return null;
		else {
			IFtpLink link = function.getFtpLink();
			// Copies every field of the archive's FTP link into a fresh FTPConfiguration.
			FTPConfiguration configuration = new FTPConfiguration();
			configuration.communicationMode = link.getCommunicationMode();
			configuration.hostName = link.getHostName();
			configuration.local = link.isLocal();
			configuration.password = link.getPassword();
			configuration.path = link.getPath();
			configuration.port = link.getPort();
			configuration.user = link.getUser();
			return configuration;
		}
	}

	/**
	 * Send message to be processed by the server
	 *
	 * @param message
	 * @return result of message processing
	 * @throws IOException 
	 */
	public HRResult sendMessage(HRMessage message) throws IOException {
		if (logger.isDebugEnabled()) {
			logger.debug("Sending a message <" + StringUtils.substringAfterLast(message.getClass().getName(), ".") +
					"> (" + message.getMessageCode() + ") to HR Design server ...");
		}

		PipedInputStream pipedInputStream = null;
		PipedOutputStream pipedOutputStream = null;
		Reader reader = null;
		Writer writer = null;
		HRResult result = null;

		try {
			// Two unconnected ends that PipeMessage links crosswise: the caller writes requests to
			// pipedOutputStream and reads replies from pipedInputStream.
			pipedInputStream = new PipedInputStream();
			pipedOutputStream = new PipedOutputStream();

			// define encoding
			String pageCode = OpenHRServer.getConfiguration().getPipePageCode();
			// Uses the same page-code rule as PipeMessage, so both sides of the pipe encode text
			// the same way.
			if (!StringUtils.isBlank(pageCode)) {
				reader = new SocketBlockReader(new InputStreamReader(pipedInputStream, pageCode));
				writer = new SocketBlockWriter(8000, new OutputStreamWriter(pipedOutputStream, pageCode));
			} else {
				reader = new SocketBlockReader(new InputStreamReader(pipedInputStream));
				writer = new SocketBlockWriter(8000, new OutputStreamWriter(pipedOutputStream));
			}

			// prepare message
			PipeMessage pipeMessage = new PipeMessage(pipedInputStream, pipedOutputStream, pageCode);
			pipeMessage.clientIpAddress = DISPATCHER_RESERVED_IP_ADDRESS;

			// hand message over to the executor for processing
			executor.execute(new MessageProcessor(pipeMessage, new IMessageServer() {

				@Override
				public void configure(Configuration configuration, String prefix) throws ConfigurationException {
					throw new UnsupportedOperationException();
				}

				@Override
				public String getEncoding() {
					throw new UnsupportedOperationException();
				}

				@Override
				public int getPort() {
					throw new UnsupportedOperationException();
				}

				@Override
				public String getPrefix() {
					throw new UnsupportedOperationException();
				}

				@Override
				public String getType() {
					throw new UnsupportedOperationException();
				}

				@Override
				public boolean isMessageNatureAllowed(com.quatetro.openhr.msg.HRMessage.Nature nature) {
					return true;
				}

				@Override
				public void start(Executor executor) throws ConfigurationException {
					throw new UnsupportedOperationException();
				}

				@Override
				public void stop() throws IOException {
					throw new UnsupportedOperationException();
				}

				@Override
				public IMessage waitMessage() throws IOException {
					throw new UnsupportedOperationException();
				}

				@Override
				public boolean isTraceStarted() {
					throw new UnsupportedOperationException();
				}
				@Override
				public void startTrace() {
					throw new UnsupportedOperationException();
				}
				@Override
				public void stopTrace() {
					throw new UnsupportedOperationException();
				}
				@Override
				public void trace() {
					throw new UnsupportedOperationException();
				}
			}, false));

			// Closing the writer after the message marks the request as complete for the
			// processor.
			message.write(writer);
			writer.close();                       // message is complete; need to close stream

			// The message creates its own result type, and read blocks on the reply pipe until the
			// processor answers.
			result = message.createResult();
			result.read(reader, message);         // wait for result; this enables use of closeSocket message
			if (logger.isDebugEnabled()) {
				logger.debug("Message <" + MessageDescriptionRepository.getRepository().getMessageLabel(message.getMessageCode()) + "> ("
					+ message.getMessageCode() + ") successfully sent to HR Design server");
			}
		} finally {
			// triggers ending of message processing
			String body = "XXXXXXXX*CLOSESOCKET";
			// Runs after both success and failure, so the processor always gets the end marker
			// before every stream is closed.
			if (writer != null) {
				writer.write(body.toCharArray(), 0, body.length());
				IOUtils.closeQuietly(writer);
			}

			if (reader != null)
				IOUtils.closeQuietly(reader);
			if (pipedInputStream != null)
				IOUtils.closeQuietly(pipedInputStream);
			if (pipedOutputStream != null)
				IOUtils.closeQuietly(pipedOutputStream);
		}

		// Null only if an exception was thrown, and then this line is never reached.
		return result;
	}

	/**
	 * Send a text message to be processed by the server
	 *
	 * @param message textual message to be sent
	 * @return result of message processing
	 * @throws IOException
	 */
	public String sendPlain(String message) throws IOException {
		if (logger.isDebugEnabled()) {
			logger.debug("Sending a plain message to HR Design server ...");
		}

		PipedInputStream pipedInputStream = null;
		PipedOutputStream pipedOutputStream = null;
		Reader reader = null;
		Writer writer = null;
		String response = null;

		try {
			pipedInputStream = new PipedInputStream();
			pipedOutputStream = new PipedOutputStream();

			// define encoding
			String pageCode = OpenHRServer.getConfiguration().getPipePageCode();
			if (!StringUtils.isBlank(pageCode)) {
				reader = new SocketBlockReader(new InputStreamReader(pipedInputStream, pageCode));
				writer = new SocketBlockWriter(8000, new OutputStreamWriter(pipedOutputStream, pageCode));
			} else {
				reader = new SocketBlockReader(new InputStreamReader(pipedInputStream));
				writer = new SocketBlockWriter(8000, new OutputStreamWriter(pipedOutputStream));
			}

			// prepare message
			PipeMessage pipeMessage = new PipeMessage(pipedInputStream, pipedOutputStream, pageCode);
			pipeMessage.clientIpAddress = DISPATCHER_RESERVED_IP_ADDRESS;

			// hand message over to the executor for processing
			executor.execute(new MessageProcessor(pipeMessage, new IMessageServer() {

				@Override
				public void configure(Configuration configuration, String prefix) throws ConfigurationException {
					throw new UnsupportedOperationException();
				}

				@Override
				public String getEncoding() {
					throw new UnsupportedOperationException();
				}

				@Override
				public int getPort() {
					throw new UnsupportedOperationException();
				}

				@Override
				public String getPrefix() {
					throw new UnsupportedOperationException();
				}

				@Override
				public String getType() {
					throw new UnsupportedOperationException();
				}

				@Override
				public boolean isMessageNatureAllowed(com.quatetro.openhr.msg.HRMessage.Nature nature) {
					return true;
				}

				@Override
				public void start(Executor executor) throws ConfigurationException {
					throw new UnsupportedOperationException();
				}

				@Override
				public void stop() throws IOException {
					throw new UnsupportedOperationException();
				}

				@Override
				public IMessage waitMessage() throws IOException {
					throw new UnsupportedOperationException();
				}

				@Override
				public boolean isTraceStarted() {
					throw new UnsupportedOperationException();
				}
				@Override
				public void startTrace() {
					throw new UnsupportedOperationException();
				}
				@Override
				public void stopTrace() {
					throw new UnsupportedOperationException();
				}
				@Override
				public void trace() {
					throw new UnsupportedOperationException();
				}
			}, false));

			// Sends the text unchanged, with no message framing.
			writer.write(message);
			writer.close();                       // message is complete; need to close stream

			// Reads the whole reply until the processor's side of the pipe reaches end of stream.
			response = IOUtils.toString(reader);
			if (logger.isDebugEnabled()) {
				logger.debug("Plain message successfully sent to HR Design server");
			}
		} finally {
			// triggers ending of message processing
			String body = "XXXXXXXX*CLOSESOCKET";
			// Ends processing the same way as sendMessage, whether or not the exchange succeeded.
			if (writer != null) {
				writer.write(body.toCharArray(), 0, body.length());
				IOUtils.closeQuietly(writer);
			}

			if (reader != null)
				IOUtils.closeQuietly(reader);
			if (pipedInputStream != null)
				IOUtils.closeQuietly(pipedInputStream);
			if (pipedOutputStream != null)
				IOUtils.closeQuietly(pipedOutputStream);
		}

		return response;
	}

	@Override
	public void stop() {
		// Either factory can still be null if init failed or never ran, so each is checked on its
		// own.
		if (beanFactory != null) {
			if (logger.isDebugEnabled()) {
				logger.debug("Destroying bean factory's singletons ...");
			}
			beanFactory.destroySingletons();
		}

		if (serviceBeanFactory != null) {
			if (logger.isDebugEnabled()) {
				logger.debug("Destroying (service) bean factory's singletons ...");
			}
			serviceBeanFactory.destroySingletons();
		}
	}

	/**
	 * Synchronized so that only one provider is built, on first use. It requires init to have
	 * created the fix manager.
	 */
	public synchronized ISystemTopologyProvider getSystemTopologyProvider() {
		if (topologyProvider == null) {
			boolean jdbcProfilesEnabled;
			try {
				// Builds the provider with JDBC profiles on only when the server reports that
				// feature's fix as installed.
				jdbcProfilesEnabled = getFixManager().getInstalledServerFixes().contains(HRFeature.JDBC_PROFILES.getFixName());
			} catch (IOException e) {
				// The IOException is wrapped in an unchecked exception, so callers of this getter
				// see a RuntimeException.
				throw new RuntimeException("Unable to test whether fix <" +
					HRFeature.JDBC_PROFILES.getFixName() + "> is installed", e);
			}
			topologyProvider = new SystemTopologyProvider(jdbcProfilesEnabled);
		}
		return topologyProvider;
	}
}
