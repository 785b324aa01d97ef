package com.quatetro.dispatcher;

import com.quatetro.Release;
import com.quatetro.appkernel.io.ADirUtil;
import com.quatetro.commons.SystemUtils;
import com.quatetro.dispatcher.admin.AdminService;
import com.quatetro.dispatcher.metrology.Sample;
import com.quatetro.dispatcher.metrology.SampleUtils;
import com.quatetro.dispatcher.metrology.SimpleDataRecorder;
import com.quatetro.dispatcher.rmi.IStopService;
import com.quatetro.dispatcher.rmi.ITraceService;
import com.quatetro.dispatcher.rmi.StopServiceImpl;
import com.quatetro.dispatcher.rmi.TraceServiceImpl;
import com.quatetro.dispatcher.security.CredentialVault;
import com.quatetro.dispatcher.service.asynchronousWorkFlow.AsynchronousWFDaemon;
import com.quatetro.dispatcher.socket.IMessageServer;
import com.quatetro.dispatcher.trace.Trace;
import com.quatetro.dispatcher.utils.DirectoryManager;
import com.quatetro.logging.Log;
import com.quatetro.logging.LogFactory;
import com.quatetro.openhr.socket.IMessageSender;
import com.quatetro.openhr.topology.IFunction;
import com.quatetro.openhr.topology.INode;
import com.quatetro.openhr.topology.IOpenHRServerFunction;
import com.quatetro.openhr.topology.IOpenHRServerNode;
import com.quatetro.openhr.topology.ISystemTopology;
import com.quatetro.openhr.topology.ISystemTopologyProvider;
import com.quatetro.rmi.DefaultRMIClientSocketFactory;
import com.quatetro.rmi.DefaultRMIServerSocketFactory;
import com.quatetro.rmi.LocalhostRMIClientSocketFactory;
import com.quatetro.rmi.LocalhostRMIServerSocketFactory;
import com.quatetro.util.ConfigurationUtils;
import com.quatetro.util.TString;
import com.quatetro.wutil.WThread;

import java.io.File;
import java.io.IOException;
import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.server.UnicastRemoteObject;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;
import org.apache.commons.configuration.CompositeConfiguration;
import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.MapConfiguration;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * OpenHR server. Starts the configured message servers on a shared thread
 * pool, the RMI registry with the stop and trace services and the
 * administration service.
 *
 */
public class OpenHRServer implements IOpenHRServer {

	/** Default name of the stop service */
	private static final String STOP_SERVICE_NAME = "stopper";
	
	/** Default name of the trace service */
	private static final String TRACE_SERVICE_NAME = "traceService";
	
	/** Value of the command <stop> */
	private static final String COMMAND_STOP = "stop";
	
	/** Value of the command <start> */
	private static final String COMMAND_START = "start";

	/** Value of the command <enabletraces> */
	private static final String COMMAND_ENABLE_TRACES = "enabletraces";

	/** Value of the command <disabletraces> */
	private static final String COMMAND_DISABLE_TRACES = "disabletraces";

	/** Name of the <directory> parameter (long form) */
	private static final String CLI_DIRECTORY_LONG_OPTION = "directory";
	
	/** Name of the <directory> parameter (short form) */
	private static final String CLI_DIRECTORY_SHORT_OPTION = "d";

	/** Name of the <command> parameter (long form) */
	private static final String CLI_COMMAND_LONG_OPTION = "command";
	
	/** Name of the <command> parameter (short form) */
	private static final String CLI_COMMAND_SHORT_OPTION = "c";

	/** Name of the <help> parameter (long form) */
	private static final String CLI_HELP_LONG_OPTION = "help";
	
	/** Name of the <help> parameter (short form) */
	private static final String CLI_HELP_SHORT_OPTION = "h";
	
	/** Commons configuration */
	private Configuration commonsConfiguration;
	
	/** Flag indicating if local message server has been initialized */
	private boolean localMessageServerInitialized;
	
	/**
	 * Thread used to stop the server and then exit the JVM
	 */
	private class ShutdownThread extends WThread {
		
		/**
		 * Constructor
		 */
		private ShutdownThread() {
			super("Shutdown thread");
		}
		
		/**
		 * Stops the server and exits
		 */
		public void runThread() {
			OpenHRServer.this.stop();
			// Exit runs the remaining shutdown hooks. The disposer is no longer among them,
			// because stop removed it when running on this thread.
			System.exit(0);
		}
		
	}
	
	/**
	 * Used to perform RMI processing
	 */
	private interface RmiCallback {
		
		/**
		 * Executes the RMI request
		 * 
		 * @param initialContext initial context
		 * @throws RemoteException in case of remote exception
		 * @throws NamingException if there's a problem to resolve RMI object
		 */
		void execute(InitialContext initialContext) throws RemoteException, NamingException;
		
	}
	
	/** Message servers by prefix */
	private Map<String, IMessageServer> servers = new HashMap<String, IMessageServer>(10);
    /** Daemon used to manage asynchronous workflow */
    private AsynchronousWFDaemon sWFDaemon;
	/** Configuration */
	private static com.quatetro.dispatcher.utils.Configuration configuration = null;
	/** Credential vault */
	private static CredentialVault credentialVault;
	/** Contains internal resources used by all message servers */
	private static ServerContext context;
	/** Flag indicating that the server is initialized */
	private static boolean serverInitialized = false;
	/** Executor for message servers ... */
	private static ExecutorService executor;
	/** Logger */
	private static Log logger;
	/** Stop service */
	private IStopService stopService;
	/** Trace service */
	private ITraceService traceService;
	/** Disposer thread */
	private WThread disposer;
	/** Administration service */
	private AdminService adminService;
	/** Scheduled executor service used to flush traces data */
	private ScheduledExecutorService scheduledExecutorService;
	/** Executor trace */
	private Trace executorTrace;	
	/** Message dispatcher */
	private static MessageDispatcher messageDispatcher;
	/** Request trace */
	private static Trace requestTrace;	
	/** A dedicated recorder for executor trace */
	private final SimpleDataRecorder dataRecorder = new SimpleDataRecorder();
	/** Number of requests processed by the message servers since the last trace flush */
	private final AtomicInteger requestCount = new AtomicInteger(0);
	/** Total number of requests processed by the message servers */
	private final AtomicInteger totalRequestCount = new AtomicInteger(0);
	
	/**
	 * Indicates if the request trace is enabled or not
	 * 
	 * @return true if the request trace is enabled otherwise false
	 */
	public static synchronized boolean isRequestTraceEnabled() {
		return (requestTrace != null);
	}
	
	/**
	 * Enables the request trace
	 * 
	 * @throws IllegalStateException if the request trace is already enabled
	 */
	public static synchronized void enableRequestTrace() {
		// Unlike enableTraces, which returns false, a call in the wrong state throws. These static
		// methods lock on the class, not on the server instance.
		if (requestTrace == null) {
			Trace trace = new Trace(new File(DirectoryManager.getLogDirName(), "trace.txt"), false);
			trace.start();
			requestTrace = trace;
		} else {
			throw new IllegalStateException("The request trace is already enabled");
		}
	}

	/**
	 * Disables the request trace
	 * 
	 * @throws IllegalStateException if the request trace isn't enabled
	 */
	public static synchronized void disableRequestTrace() {
		if (requestTrace != null) {
			requestTrace.stop();
			requestTrace = null;
		} else {
			throw new IllegalStateException("The request trace isn't enabled");
		}
	}

	/**
	 * Returns the request trace
	 * 
	 * @return Trace
	 */
	public static synchronized Trace getRequestTrace() {
		if (requestTrace != null) {
			return requestTrace;
		} else {
			throw new IllegalStateException("The request trace isn't enabled");
		}
	}
	
	/**
	 * OpenHR server constructor
	 *
	 * @param configurationFile The configuration file need to start the server
	 * @throws ConfigurationException
	 */
	public OpenHRServer(File configurationFile) throws ConfigurationException {
		//
		// Directory manager
		//
		DirectoryManager.setMainDir(configurationFile.getParent());
		//
		// Configure logger
		//
		LogFactory.getLogConfig().configure(DirectoryManager.getLogFileName());
		logger = OPHRSLogger.main;
		//
		// Configuration
		//
		commonsConfiguration = new PropertiesConfiguration(configurationFile);
	}
	
	/**
	 * OpenHR server constructor
	 *
	 * @param configuration Configuration to use
	 * @param directory The directory where the server is started
	 */
	public OpenHRServer(Configuration configuration, File directory) {
		//
		// Directory manager
		//
		DirectoryManager.setMainDir(directory.getAbsolutePath());
		//
		// Configure logger
		//
		LogFactory.getLogConfig().configure(DirectoryManager.getLogFileName());
		logger = OPHRSLogger.main;
		//
		// Configuration
		//
		commonsConfiguration = configuration;
	}
	
	/**
	 * OpenHR server constructor
	 *
	 * @param directory The directory where the server is started
	 * @throws ConfigurationException
	 */
	public OpenHRServer(String directory) throws ConfigurationException {
		//
		// Directory manager
		//
		DirectoryManager.setMainDir(directory);
		//
		// Configure logger
		//
		LogFactory.getLogConfig().configure(DirectoryManager.getLogFileName());
		logger = OPHRSLogger.main;
		//
		// Configuration
		//
		if (logger.isInfoEnabled()) {
			logger.info("1001", new Object[] { Release.LongVersion });
			logger.info("1002", new Object[] { DirectoryManager.getConfigurationFileName() });
		}
		if (logger.isDebugEnabled()) {
			logger.debug("Configuration file is <" + DirectoryManager.getConfigurationFileName() + ">");
		}
		commonsConfiguration = new PropertiesConfiguration(DirectoryManager.getConfigurationFileName());
	}	
	
	/**
	 * Start the OpenHR Server, each component is
	 * initialized and started
	 *
	 * @return true if the server is started without problem
	 * @throws Exception
	 */
	public boolean start() throws Exception {
		// Reset so that isInitialized reports false for the whole start sequence. It becomes true
		// only after the shutdown hook is registered.
		serverInitialized = false;
		//
		// System properties
		//
		SystemUtils.logProperties();
		//
		// Server configuration
		//
		StringBuffer buffer = new StringBuffer(1024);
		Iterator<String> iter = commonsConfiguration.getKeys();
		while (iter.hasNext()) {
			String key = iter.next();
			TString.appendIndent(buffer, key.toString(), 1).append("=").append(commonsConfiguration.getProperty(key));
			TString.appendLine(buffer);
		}
		if (logger.isInfoEnabled()) {
			logger.info("1011", new Object[] { buffer });
		}
		//
		// OpenHR server configuration
		//
		configuration = new com.quatetro.dispatcher.utils.Configuration();
		configuration.init(commonsConfiguration);
		//
		// Check port conflicts between hr_design and the message servers
		//
		checkPortConfiguration();
		//
		// Message dispatcher
		//
		messageDispatcher = new MessageDispatcher(commonsConfiguration);
		//
		// Credential vault
		//
		credentialVault = new CredentialVault(configuration);
		//
		// Thread pool
		//
		final ThreadGroup threadGroup = new ThreadGroup("MessageProcessors");
		final ThreadFactory threadFactory = new ThreadFactory() {
			
			// Guarded by the synchronized newThread, so names run MessageProcessor-1,
			// MessageProcessor-2 and so on without repeats.
			private int id = 1;
			
			@Override
			public synchronized Thread newThread(Runnable runnable) {
				return new WThread(threadGroup, runnable, "MessageProcessor-" + Integer.toString(id++));
			}
			
		};
		//
		// A SynchronousQueue is an implementation of BlockingQueue. Unlike ArrayBlockingQueue, LinkedBlockBlockingQueue and PriorityBlockingQueue,
		// it doesn't hold any elements. A thread which add an element via offer method finds that there's no thread waiting to remove elements, and if
		// current pool size is lower than maximumPoolSize, a new thread is created.
		//
		final AtomicInteger threadCount = new AtomicInteger(0);
		// Core size 0, no upper bound and a SynchronousQueue mean tasks are never queued or
		// rejected. Each task goes to an idle thread or gets a new one, and threads idle for 60
		// seconds are reclaimed, so the pool can shrink to zero.
		executor = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS, new SynchronousQueue<Runnable>(), threadFactory) {
			
			@Override
			protected void beforeExecute(Thread t, Runnable r) {
				// threadCount is the number of tasks running right now: it goes up before each
				// task and down after it. It is sampled only while traces are on, but both request
				// counters always grow.
				int count = threadCount.incrementAndGet();
				// isTraceEnabled takes this server's monitor. Every task start and end therefore
				// waits while enableTraces, disableTraces (up to 5 seconds) or stop holds it.
				if (isTraceEnabled()) {
					dataRecorder.record(count);
				}
				requestCount.incrementAndGet();
				totalRequestCount.incrementAndGet();
			}

			@Override
			protected void afterExecute(Runnable r, Throwable t) {
				int count = threadCount.decrementAndGet();
				if (isTraceEnabled()) {
					dataRecorder.record(count);
				}
			}
			
		};
		context = new ServerContext();
		context.setExecutor(executor);
		//
		// Creates the different message servers ...
		//
		if (!commonsConfiguration.containsKey("global.message_servers")) {
			throw new ConfigurationException("The OpenHR server can't start since the mandatory property <global.message_servers> is missing");
		} else if (StringUtils.isBlank(commonsConfiguration.getString("global.message_servers"))) {
			throw new ConfigurationException("The OpenHR server can't start since the mandatory property <global.message_servers> is blank");
		}
		String[] prefixes = commonsConfiguration.getStringArray("global.message_servers");
		if (prefixes.length == 0) {
			throw new ConfigurationException("No message server to start (cf property <global.message_servers>)");
		} else {
			for (int i = 0; i < prefixes.length; i++) {
				final String curPrefix = prefixes[i];
				String className = null;
				// Each prefix needs exactly one of <prefix>.security or <prefix>.class. Both
				// present, neither present, an unknown security name or a blank class all abort
				// start.
				boolean securityConfigured = commonsConfiguration.containsKey(curPrefix + "." + "security");
				boolean classNameConfigured = commonsConfiguration.containsKey(curPrefix + "." + "class");
				//
				// <xxx.security> and <xxx.class> properties are mutually exclusive
				//
				if (securityConfigured) {
					//
					// New security property
					//
					if (classNameConfigured) {
						throw new ConfigurationException("The properties <" + curPrefix + "." + "security" + "> and <" + curPrefix + "." + "class" + "> are both specified but they are mutually exclusive");
					}
					String securityName = commonsConfiguration.getString(curPrefix + "." + "security");
					IMessageSender.Security security = IMessageSender.Security.byName(securityName);
					if (security == null) {
						throw new ConfigurationException("The property <" + curPrefix + "." + "security" + "> has an invalid value <" + securityName + ">. Valid values are " + IMessageSender.Security.getEnumMap().keySet());
					} else {
						className = security.getServerClassName();
					}
				} else {
					//
					// Former way to load the server class
					//
					if (classNameConfigured) {
						className = commonsConfiguration.getString(curPrefix + "." + "class");
						if (StringUtils.isBlank(className)) {
							throw new ConfigurationException("The property <" + curPrefix + "." + "class" + "> has a blank value");
						}
					} else {
						throw new ConfigurationException("The property <" + curPrefix + "." + "security" + "> is missing. Expected values are " + IMessageSender.Security.getEnumMap().keySet());
					}
				}
				//
				// Prevent from starting several local message servers
				//
				if (localMessageServerInitialized && IMessageSender.Security.LOCAL.getServerClassName().equals(className)) {
					// A later prefix that resolves to the local server class is logged and
					// skipped, and it never enters servers. The flag is an instance field, so it
					// persists across calls to start.
					logger.warn("2014", new Object[] { curPrefix });
				} else {
					// The class must have a public no-argument constructor. Each server is
					// configured with its prefix and started on the shared executor before it is
					// recorded in servers.
					IMessageServer messageServer = (IMessageServer) Class.forName(className).newInstance();
					messageServer.configure(commonsConfiguration, curPrefix);
					messageServer.start(executor);
					servers.put(curPrefix, messageServer);
				}
				//
				// Keep track the local message server has been initlialized
				//
				if (IMessageSender.Security.LOCAL.getServerClassName().equals(className)) {
					// Set even for the first local server, so only the first such prefix in
					// global.message_servers is started.
					localMessageServerInitialized = true;
				}
			}
		}
		//
		// Server context...
		//
		if (!context.init()) {
			// main exits with status 1 on a false return, and message servers started above are
			// not stopped here.
			return false;
		}
		//
		// Enabled / disabled fixes
		//
		if (commonsConfiguration.containsKey("debug.enabled_fixes")) {
			// commons-lang split skips empty tokens but does not trim, so "a,,b" gives [a, b]
			// while "a, b" gives [a, " b"].
			List<String> enabledFixes = Arrays.asList(StringUtils.split(commonsConfiguration.getString("debug.enabled_fixes"), ","));
			if (logger.isDebugEnabled()) {
				logger.debug("Enabling fixes: " + enabledFixes);
			}
			context.getFixManager().setEnabledFixes(enabledFixes);
		}
		if (commonsConfiguration.containsKey("debug.disabled_fixes")) {
			List<String> disabledFixes = Arrays.asList(StringUtils.split(commonsConfiguration.getString("debug.disabled_fixes"), ","));
			if (logger.isDebugEnabled()) {
				logger.debug("Disabling fixes: " + disabledFixes);
			}
			context.getFixManager().setDisabledFixes(disabledFixes);
		}
		//
		// Check the configuration against the system topology
		//
		checkConsistency();
		//
		// Merge configurations and actualize <commonsConfiguration> field.
		//
		mergeConfigurations();
		//
		// Daemon asynchronous ...
		//
		startAsynchronousWFDaemon();
		//
		// Start RMI registry
		//
		startRmiRegistry();
		//
		// Save RMI configuration on disk
		//
		createRmiBackupFile();
		//
		// Start RMI services (stop and trace)
		//
		startServices();
		//
		// Start administration service
		//
		startAdminService();
		//
		// Disposer ...
		//
		disposer = new WThread("Disposer") {
			public void runThread() {
				OpenHRServer.this.stop();
			}
		};
		// Registered only after every component has started, so a failure earlier in start leaves
		// no hook behind.
		Runtime.getRuntime().addShutdownHook(disposer);
		//
		// It's time to indicate we're started ...
		//
		serverInitialized = true;
		//
		// Log the started message servers ...
		//
		for (Iterator<IMessageServer> it = servers.values().iterator(); it.hasNext();) {
			IMessageServer server = it.next();
			if (logger.isInfoEnabled()) {
				logger.info("1008", new Object[] { server.getType(), server.getPrefix(), Integer.toString(server.getPort()) });
			}
			if (logger.isDebugEnabled()) {
				logger.debug("Server <" + server.getPrefix() + "> is using encoding <" + server.getEncoding() + ">");
			}
		}
		//
		// Server is started ...
		//
		if (logger.isInfoEnabled()) {
			logger.info("1999", new Object[] { getContext().getServerRelease() });
		}
		return true;
	}

	/**
	 * Starts OpenHR services (stop and trace)
	 * 
	 * @throws RemoteException
	 * @throws NamingException
	 */
	private void startServices() throws RemoteException, NamingException {
		LocalhostRMIClientSocketFactory clientFactory = new LocalhostRMIClientSocketFactory();
		LocalhostRMIServerSocketFactory serverFactory = new LocalhostRMIServerSocketFactory();
		//
		// Initial context for naming service ...
		//
		Hashtable<String, String> env = new Hashtable<String, String>();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.rmi.registry.RegistryContextFactory");
		// Qualified because a local InitialContext named context is declared just below.
		env.put(Context.PROVIDER_URL, "rmi://127.0.0.1:" + OpenHRServer.context.getRmiPort());
		InitialContext context = new InitialContext(env);
		//
		// Stop ...
		//
		if (logger.isDebugEnabled()) {
			logger.debug("Starting RMI stop service  ...");
		}			
		stopService = new StopServiceImpl(this);
		// Port 0 exports the object on any free port. The registry itself is reached through the
		// port stored in the context.
		UnicastRemoteObject.exportObject(stopService, 0, clientFactory, serverFactory);
		context.bind(STOP_SERVICE_NAME, stopService);
		//
		// Trace ...
		//
		if (logger.isDebugEnabled()) {
			logger.debug("Starting RMI trace service  ...");
		}			
		traceService = new TraceServiceImpl(this);
		UnicastRemoteObject.exportObject(traceService, 0, clientFactory, serverFactory);
		context.bind(TRACE_SERVICE_NAME, traceService);
	}
	
	/**
	 * Creates a file which will hold all RMI configuration
	 * 
	 * @throws ConfigurationException
	 */
	private void createRmiBackupFile() throws ConfigurationException {
		PropertiesConfiguration configuration = new PropertiesConfiguration();
		// The stop, enabletraces and disabletraces commands read this file to find the registry.
		// The host is always written as the loopback address.
		configuration.setProperty("rmi.server", "127.0.0.1");
		configuration.setProperty("rmi.port", Integer.toString(getContext().getRmiPort()));
		File file = new File(DirectoryManager.getRmiFileName());
		if (logger.isDebugEnabled()) {
			logger.debug("Saving RMI configuration to file <" + file.getAbsolutePath() + "> ...");
		}
		configuration.save(file);
	}
	
	/**
	 * Loops every minute until the current thread is interrupted, checking
	 * message dispatcher timeouts, the asynchronous workflow daemon and idle users
	 *
	 * @exception Exception
	 */
	public void checkTimeOut() throws Exception {
		// Blocks main for the life of the server. Each pass waits 60 seconds, and an interrupt
		// during the wait ends the loop.
		while (!Thread.currentThread().isInterrupted()) {
			try {
				Thread.sleep(60000);
			} catch (InterruptedException e) {
				//
				// Don't process thread interruption. Interruption occurs when current thread is stoped.
				//
				return;
			}
			try {
				messageDispatcher.checkTimeOut();
			} catch (Exception e) {
				logger.error("9999", e, new Object[0]);
			}
			// A dispatcher timeout failure is logged above and does not prevent the daemon and
			// idle-user checks on this pass.
			if (sWFDaemon.getAsynchronousWorkflowDaemon()) {
				// A thread starts only once, so a daemon whose thread has ended is made anew.
				if (sWFDaemon.getState() == Thread.State.TERMINATED) {
					startAsynchronousWFDaemon();
				}
				sWFDaemon.checkAsynchronousWFDaemon();
			}
			// 2 * 60 * 60 * 1000 = 7,200,000 ms, which is two hours. The L suffix keeps the
			// arithmetic in long.
			credentialVault.cleanIdleUsers(2 * 60 * 60 * 1000L);
		}
	}

    /**
     * Creates the asynchronous workflow daemon
     */
    private void startAsynchronousWFDaemon() {
    	sWFDaemon = new AsynchronousWFDaemon(commonsConfiguration);
    }
	
	/**
	 * Start the RMI registry
	 *
	 * @throws Exception
	 */
	private void startRmiRegistry() throws Exception {
		try {
			//
			// Get configuration parameters
			//
			String rmiPortProperty = commonsConfiguration.getString("rmi.port");
			int rmiPort;
			if (StringUtils.isBlank(rmiPortProperty)) {
				// A blank rmi.port gives 0, which lets the registry take any free port. That port
				// is recorded at start-up in the RMI file for the stop and trace commands.
				rmiPort = 0;
			} else {
				rmiPort = Integer.parseInt(rmiPortProperty);
			}
			String bindAddress = StringUtils.trimToNull(commonsConfiguration.getString("rmi.bind_address"));
			if (logger.isDebugEnabled()) {
				logger.debug("Starting RMI registry on port <" + rmiPort + "> ...");
			}
			//
			// Create registry
			//
			DefaultRMIServerSocketFactory serverFactory = new DefaultRMIServerSocketFactory(bindAddress);
			DefaultRMIClientSocketFactory clientFactory = new DefaultRMIClientSocketFactory();
			LocateRegistry.createRegistry(rmiPort, clientFactory, serverFactory);
			//
			// We know the port used by RMI registry ...
			//
			context.setRmiPort(serverFactory.getPort());
			if (logger.isDebugEnabled()) {
				logger.debug("RMI registry successfully started on port <" + serverFactory.getPort() + ">");
			}
		} catch (Exception e) {
			throw new Exception("An exception occured while starting RMI", e);
		}
	}
	
	/**
	 * Writes Apache CLI options
	 * 
	 * @return Options
	 */
	private static Options createOptions() {
		Options options = new Options();
	    //
	    // Help
	    //
	    Option help = new Option(CLI_HELP_SHORT_OPTION, CLI_HELP_LONG_OPTION, false, "display command line help");
	    //
	    // Commands
	    //
	    Option command = new Option(CLI_COMMAND_SHORT_OPTION, CLI_COMMAND_LONG_OPTION, false, "set the command to perform (start / stop)");
	    command.setArgName("command");
	    command.setArgs(1);
	    //
	    // Home directory
	    //
	    Option homeDirectory = new Option(CLI_DIRECTORY_SHORT_OPTION, CLI_DIRECTORY_LONG_OPTION, false, "set the server's home directory");
	    homeDirectory.setArgName("directory");
	    homeDirectory.setArgs(1);
	    //
	    // Add options
	    //
	    options.addOption(help);
	    options.addOption(command);
	    options.addOption(homeDirectory);
	    return options;
	}

	/**
	 * Writes program's usage on the screen ...
	 */
	private static void displayUsage() {
		System.out.println("OpenHR Server (c) Example Software - Version " + Release.LongVersion);
		HelpFormatter formatter = new HelpFormatter();
		formatter.printHelp("OpenHRServer", createOptions(), true);
		System.out.println("");
		System.out.println("Examples:");
		System.out.println("OpenHRServer --help");
		System.out.println("\t displays this help");
		System.out.println("");
		System.out.println("OpenHRServer --command=start --directory=/quatetro/openhr");
		System.out.println("\t starts the OpenHR server with the given directory as home directory");
		System.out.println("");
		System.out.println("OpenHRServer --command=stop --directory=/quatetro/openhr");
		System.out.println("\t stops the OpenHR server with the given directory as home directory");
		System.out.println("");
		System.out.println("OpenHRServer --command=enabletraces --directory=/quatetro/openhr");
		System.out.println("\t enables the server traces with the given directory as home directory");
		System.out.println("");
		System.out.println("OpenHRServer --command=disabletraces --directory=/quatetro/openhr");
		System.out.println("\t disables the server traces with the given directory as home directory");
	}
	
	/**
	 * Main program, it perform the OpenHR server initialisation
	 *
	 * @param args OpenHR server parameter
	 */
	public static void main(String[] args) {
		//
		// Java >= 5.0 required ...
		//
		if (!org.apache.commons.lang.SystemUtils.isJavaVersionAtLeast(1.5F)) {
			System.err.println("This program requires at least a JRE 1.5.0. Current version is " + org.apache.commons.lang.SystemUtils.JAVA_VERSION + ".");
			System.exit(1);
		}
		//
		// Display usage if no arguments
		//
		if (args.length == 0) {
			displayUsage();
			System.exit(0);
		}
		//
		// Create Apache CLI options
		//
		Options options = createOptions();
		//
		// Parse command line arguments
		//
		CommandLine commandLine = null;
		try {
			CommandLineParser parser = new PosixParser();
			commandLine = parser.parse(options, args);  
		} catch(ParseException e) {
			displayUsage();
			System.err.println("Error when parsing command line");
			e.printStackTrace();
			System.exit(1);
		}
		//
		// If help is requested, print usage and exit
		//
		if (commandLine.hasOption(CLI_HELP_SHORT_OPTION) || commandLine.hasOption(CLI_HELP_LONG_OPTION)) {
			displayUsage();
			System.exit(0);
		}
		//
		// Get command and home directory value
		//
		String command = null;
		String homeDirectory = null;
		if (commandLine.hasOption(CLI_COMMAND_SHORT_OPTION) || commandLine.hasOption(CLI_COMMAND_LONG_OPTION)) {
			// Each option is looked up by its short name and then by its long name, whichever
			// returns a value.
			command = commandLine.getOptionValue(CLI_COMMAND_SHORT_OPTION);
			if (command == null) {
				command = commandLine.getOptionValue(CLI_COMMAND_LONG_OPTION);
			}
		}
		if (commandLine.hasOption(CLI_DIRECTORY_SHORT_OPTION) || commandLine.hasOption(CLI_DIRECTORY_LONG_OPTION)) {
			homeDirectory = commandLine.getOptionValue(CLI_DIRECTORY_SHORT_OPTION);
			if (homeDirectory == null) {
				homeDirectory = commandLine.getOptionValue(CLI_DIRECTORY_LONG_OPTION);
			}
		}
		//
		// Check command value ...
		//
		if (StringUtils.isBlank(command)) {
			displayUsage();
			System.err.println("No command to process");
			System.exit(1);
		}
		//
		// We know only four commands ... start, stop, enabletraces and disabletraces
		//
		if (!COMMAND_START.equals(command)
				&& !COMMAND_STOP.equals(command)
				&& !COMMAND_ENABLE_TRACES.equals(command)
				&& !COMMAND_DISABLE_TRACES.equals(command)) {
			displayUsage();
			System.err.println("Invalid command argument: " + command + ". See program help for valid commands");
			System.exit(1);
		}
		//
		// Check home directory value ...
		//
		if (StringUtils.isBlank(homeDirectory)) {
			displayUsage();
			System.err.println("No home directory specified");
			System.exit(1);
		}
		//
		// Check directory exists and is a directory
		//
		File file = new File(homeDirectory);
		if (!file.exists()) {
			displayUsage();
			System.err.println("The given home directory <" + file.getAbsolutePath() + "> doesn't exist");
			System.exit(1);
		}
		if (!file.isDirectory()) {
			displayUsage();
			System.err.println("The given path <" + file.getAbsolutePath() + "> doesn't denote a directory");
			System.exit(1);			
		}
		//
		// Prepare initialization ...
		//
		System.setProperty("hrjmods.home", file.getAbsolutePath());
		// Both properties are set before the server is constructed.
		System.setProperty("hrjmods.log.dir", ADirUtil.getSubDirPath(ADirUtil.LOGS_DIR_DESCRIPTION));
		//
		// Start the OpenHR server if the start option is set
		//
		if (COMMAND_START.equals(command)) {
			OpenHRServer openHRServer = null;
			try {
				openHRServer = new OpenHRServer(file.getAbsolutePath());
				if (!openHRServer.start()) {
					System.exit(1);
				}
				// Returns only when the main thread is interrupted.
				openHRServer.checkTimeOut();
			} catch (Throwable th) {
				// logger is still null if the constructor failed before assigning it.
				if (logger != null) {
					logger.fatal("9000", th, new Object[] { th.getMessage() });
				} else {
					System.err.println("Error when initializing OpenHR server");
					th.printStackTrace();
				}
				System.exit(1);
			}
		} else if (COMMAND_STOP.equals(command)) {
			//
			// Perform RMI call ... Stopping the server
			//
			performRmiCall(file, new RmiCallback() {
				
				@Override
				public void execute(InitialContext initialContext) throws RemoteException, NamingException {
					System.out.println("Stopping OpenHR server ...");
					IStopService stopService = (IStopService) initialContext.lookup(STOP_SERVICE_NAME);
					stopService.stop();
					System.out.println("OpenHR server stopped");
				}
				
			});
		} else if (COMMAND_ENABLE_TRACES.equals(command)) {
			//
			// Perform RMI call ... enabling traces
			//
			performRmiCall(file, new RmiCallback() {
				
				@Override
				public void execute(InitialContext initialContext) throws RemoteException, NamingException {
					System.out.println("Enabling server traces ...");
					ITraceService traceService = (ITraceService) initialContext.lookup(TRACE_SERVICE_NAME);
					boolean status = traceService.enable();
					if (status) {
						System.out.println("Successfully enabled server traces");
					} else {
						System.out.println("Server traces were already enabled");						
					}
				}
				
			});
		} else if (COMMAND_DISABLE_TRACES.equals(command)) {
			//
			// Perform RMI call ... disabling traces
			//
			performRmiCall(file, new RmiCallback() {

				@Override
				public void execute(InitialContext initialContext) throws RemoteException, NamingException {
					System.out.println("Disabling server traces ...");
					ITraceService traceService = (ITraceService) initialContext.lookup(TRACE_SERVICE_NAME);
					boolean status = traceService.disable();
					if (status) {
						System.out.println("Successfully disabled server traces");
					} else {
						System.out.println("Server traces were already disabled");						
					}
				}
				
			});
		} else {
			displayUsage();
			System.err.println("Unable to resolve command to perform. Valid values are 'start' or 'stop'");
			System.exit(1);			
		}
	}

	/**
	 * Enables traces. Starts writing threads pool statitics in a trace file. After enabling
	 * traces, each socket server will be instructed to enabled its own traces.
	 * <p>
	 * Calling the current method is thread safe, i.e. several threads invoking this method will
	 * have only one scheduled executor service running.
	 * 
	 * @return True if traces are enabled and false if traces were already enabled.
	 * @see #disableTraces
	 */
	public synchronized boolean enableTraces() {
		boolean status = false;
		if (scheduledExecutorService == null) {
			// A single thread means periodic flushes never overlap. The flush task starts with
			// delay 0 and repeats every getTraceActivationDelay() milliseconds.
			scheduledExecutorService = Executors.newScheduledThreadPool(1, new ThreadFactory() {

				private final AtomicInteger integer = new AtomicInteger(1);
				
				@Override
				public Thread newThread(Runnable runnable) {
					return new Thread(runnable, "TraceWriter-" + integer.getAndIncrement());
				}
				
			});
			//
			// Creates the executor trace and starts it
			//
			executorTrace = new Trace(new File(DirectoryManager.getLogDirName(), "executor.trace"), true);
			executorTrace.start();
			//
			// Starts message servers trace ...
			//
			for (IMessageServer messageServer : servers.values()) {
				messageServer.startTrace();
			}
			messageDispatcher.getRemoteServiceFactory().startTrace();
			//
			// Schedules the periodic flush of traces data ...
			//
			scheduledExecutorService.scheduleAtFixedRate(new Runnable() {
				
				private final AtomicBoolean logHeader = new AtomicBoolean(true);
				
				@Override
				public void run() {
					if (executor instanceof ThreadPoolExecutor) {
						final ThreadPoolExecutor threadPoolExecutor = (ThreadPoolExecutor) executor;
						// The pattern is 24 characters wide, for example 2000-01-01 00:00:00,0045,
						// which matches the 24-wide header. SSSS pads milliseconds to four digits.
						final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSSS");
						// A fresh Runnable is created on each enable, so the header is written
						// once per enable, on the first run only.
						if (logHeader.compareAndSet(true, false)) {
							StringBuilder builder = new StringBuilder(512);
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
							executorTrace.trace(builder.toString());
						}
						// flush returns the thread-count samples recorded since the previous line.
						// Min, max and mean cover that interval only.
						List<Sample> samples = dataRecorder.flush();
						Date date = new Date();
						// The patterns have no grouping, so 1234567 prints as 1234567 and a mean
						// of 3.5 prints as 3.50.
						DecimalFormat format = new DecimalFormat("##############0");
						DecimalFormat decimalFormat = new DecimalFormat("##############0.00");
						int count = requestCount.get();
						int total = totalRequestCount.get();
						StringBuilder builder = new StringBuilder(512);
						builder.append("|");
						// Epoch milliseconds are currently 13 digits, which matches the 13-wide
						// column.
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
						// getPoolSize counts idle threads as well, unlike the busy count in the
						// samples.
						builder.append(StringUtils.leftPad(Integer.toString(threadPoolExecutor.getPoolSize()), 12));
						builder.append("|");
						builder.append(StringUtils.leftPad(Integer.toString(count), 8));
						builder.append("|");
						builder.append(StringUtils.leftPad(Integer.toString(total), 14));
						builder.append("|");
						// Subtract only what was just read instead of resetting to zero, so
						// requests counted between get() and here carry over to the next line. For
						// example, 5 is read, 2 more tasks start, and the counter is left at 2.
						requestCount.addAndGet(-count);
						executorTrace.trace(builder.toString());
						executorTrace.flush();
					}
					//
					// Flush message servers traces ...
					//
					for (IMessageServer messageServer : servers.values()) {
						messageServer.trace();
					}
					messageDispatcher.getRemoteServiceFactory().trace();
				}
				
			}, 0, getConfiguration().getTraceActivationDelay(), TimeUnit.MILLISECONDS);
			status = true;
		}
		return status;
	}
	
	/**
	 * Disables traces. Stops writing threads pool statitics. After disabling traces , each
	 * socket server will be instructed to disable traces.
	 * 
	 * <p>
	 * Calling the current method is thread safe, i.e. several threads invoking this method will
	 * have only one scheduled executor service stopped.
	 * 
	 * @return True if traces are disabled and false if traces were already disabled.
	 * @see #enableTraces
	 */
	public synchronized boolean disableTraces() {
		boolean status = false;
		if (scheduledExecutorService != null) {
			scheduledExecutorService.shutdown();
			try {
				// Waits up to 5 seconds for a running flush to finish before executorTrace is
				// stopped below. An interrupt is swallowed, leaving the interrupt flag cleared.
				scheduledExecutorService.awaitTermination(5, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				// nothing to do, don't mark shutdown with errors ...
			}
			if (executorTrace != null && executorTrace.isStarted()) {
				executorTrace.stop();
				executorTrace = null;
			}
			//
			// Stops message servers trace ...
			//
			for (IMessageServer messageServer : servers.values()) {
				messageServer.stopTrace();
			}
			messageDispatcher.getRemoteServiceFactory().stopTrace();
			// Cleared last, so isTraceEnabled stays true until every trace has been stopped.
			scheduledExecutorService = null;
			status = true;
		}
		return status;
	}
	
	/**
	 * Indicates if traces are enabled or not
	 * 
	 * @return True if traces are enabled and false if traces are disabled.
	 */
	public synchronized boolean isTraceEnabled() {
		return (scheduledExecutorService != null);
	}

	/**
	 * Performs RMI call to the OpenHR server
	 * 
	 * @param file OpenHR server's home directory
	 * @param rmiCallback Code used to process RMI call
	 */
	private static void performRmiCall(File file, RmiCallback rmiCallback) {
		//
		// Disable logging since we don't access a file useful for logging
		//
	    Logger.getRootLogger().setLevel(Level.OFF);
		//
	    // Get information to access RMI registry ...
		//
		DirectoryManager.setMainDir(file.getAbsolutePath());
		File rmiFile = new File(DirectoryManager.getRmiFileName());
		if (!rmiFile.exists()) {
			System.err.println("The file <" + rmiFile.getAbsolutePath() + "> doesn't exist. Can't perform RMI call");
			System.exit(1);
		}
		if (!rmiFile.isFile()) {
			System.err.println("The path <" + rmiFile.getAbsolutePath() + "> doesn't denote a file. Can't perform RMI call");
			System.exit(1);
		}
		if (!rmiFile.canRead()) {
			System.err.println("The file <" + rmiFile.getAbsolutePath() + "> can't be read. Can't perform RMI call");
			System.exit(1);
		}
		//
		// Get RMI configuration
		//
		PropertiesConfiguration configuration = null;
		try {
			configuration = new PropertiesConfiguration(rmiFile);
		} catch (ConfigurationException e) {
			System.err.println("Error when loading RMI configuration from file <" + rmiFile.getAbsolutePath() + ">");
			e.printStackTrace();
			System.exit(1);
		}
		String host = configuration.getString("rmi.server");
		if (StringUtils.isBlank(host)) {
			// A blank host falls back to the same loopback address the server writes.
			host = "127.0.0.1";
		}
		String portAsString = configuration.getString("rmi.port");
		if (StringUtils.isBlank(portAsString)) {
			System.err.println("The mandatory configuration property <rmi.port> is missing in file " + rmiFile.getAbsolutePath() + ". Can't perform RMI call");
			System.exit(1);
		}
		int port = Integer.parseInt(portAsString);
		System.out.println("RMI registry is located at " + host + ":" + port);
		//
		// And of course, perform the RMI call
		//
		Hashtable<String, String> properties = new Hashtable<String, String>();
		properties.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.rmi.registry.RegistryContextFactory");
		properties.put(Context.PROVIDER_URL, "rmi://" + host + ":" + port);
		try {
			InitialContext context = new InitialContext(properties);
			rmiCallback.execute(context);
		} catch(RemoteException e) {
			System.err.println("Error when invoking RMI object");
			e.printStackTrace();
			System.exit(1);
		} catch (NamingException e) {
			System.err.println("Unable to retrieve RMI object");
			e.printStackTrace();
			System.exit(1);	
		}
	}
	
	/**
	 * Starts a non daemon thread which stops the server and exits
	 */
	public final synchronized void shutdown() {
		// Runs stop on its own thread, so the caller of shutdown returns at once.
		Thread thread = new ShutdownThread();
		// Non-daemon, so the JVM cannot exit before stop and System.exit have run.
		thread.setDaemon(false);
		thread.start();
	}
	
	/**
	 * Stop the OpenHR Server, each component is
	 * stoped and all resources released
	 */
	private synchronized void stop() {
		if (logger.isDebugEnabled()) {
			logger.debug("Stopping OpenHR server ...");
		}
		// When stop runs inside the disposer hook, the JVM is already shutting down and
		// removeShutdownHook would throw IllegalStateException. On any other thread the hook is
		// removed first, so the later System.exit does not run stop a second time.
		if (Thread.currentThread() != disposer) {
			Runtime.getRuntime().removeShutdownHook(disposer);
		}
		//
		// Stop server context ...
		//
		if (OpenHRServer.context != null) {
			try {
				// The context is stopped first, and a failure here does not prevent the other
				// components from stopping.
				OpenHRServer.context.stop();
			} catch (Exception e) {
				logger.error("9999", e, new Object[0]);
			}
		}
		if (logger.isDebugEnabled()) {
			logger.debug("Stopping message servers ...");
		}
		for (Iterator<IMessageServer> iter = servers.values().iterator(); iter.hasNext();) {
			IMessageServer server = iter.next();
			try {
				server.stop();
			} catch (IOException e) {
				logger.error("9009", e, new Object [] { server.getPrefix() });
			}
	    }
		//
		// Stop thread pool executor
		//
		if (logger.isDebugEnabled()) {
			logger.debug("Stopping thread pool executor ...");
		}
		// Done after the message servers stop, so they submit no more work. shutdown does not wait
		// for running tasks.
		executor.shutdown();
		if (logger.isDebugEnabled()) {
			logger.debug("Thread pool executor successfully stopped");
		}
		//
		// Stop message dispatcher ...
		//
		if (messageDispatcher != null) {
			if (logger.isDebugEnabled()) {
				logger.debug("Stopping message dispatcher ...");
			}
			try {
				messageDispatcher.stop();
				if (logger.isDebugEnabled()) {
					logger.debug("Message dispatcher successfully stopped");
				}
			} catch (Exception e) {
				logger.error("9999", e, new Object[0]);
			}
		}
		//
		// Stop administration service
		//
		if (adminService != null) {
			if (logger.isDebugEnabled()) {
				logger.debug("Stopping admin service ...");
			}
			try {
				adminService.stop();
				if (logger.isDebugEnabled()) {
					logger.debug("Admin service successfully stopped");
				}
			} catch (Exception e) {
				logger.error("9999", e, new Object[0]);
			}
		}
		//
		// Stop traces (disable them). Calling disableTraces will stop JVM
		// trace writing thread pool but also socket servers trace writing 
		// threads ... Note that disableTraces doesn't raise any exception ...
		//
		if (isTraceEnabled()) {
			disableTraces();
		}
		//
		// Remove RMI objects ... and BTW stop RMI communication
		//
		Hashtable<String, String> env = new Hashtable<String, String>();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.rmi.registry.RegistryContextFactory");
		// Qualified for the same reason. The local InitialContext below shadows the static field.
		env.put(Context.PROVIDER_URL, "rmi://127.0.0.1:" + OpenHRServer.context.getRmiPort());		
		try {
			// Each remote object is unbound from the registry before it is unexported. Unexporting
			// with true forces removal even while calls are still in progress. An exception skips
			// whatever unbind or unexport steps remain.
			InitialContext context = new InitialContext(env);
			//
			// Unbind from naming service
			//
			context.unbind(STOP_SERVICE_NAME);
			//
			// Unbind the instance
			//
			UnicastRemoteObject.unexportObject(stopService, true);
			if (logger.isDebugEnabled()) {
				logger.debug("Stop service stopped");
			}
			stopService = null;
			//
			// Unbind from naming service
			//
			context.unbind(TRACE_SERVICE_NAME);
			//
			// Unbind the instance
			//
			UnicastRemoteObject.unexportObject(traceService, true);
			if (logger.isDebugEnabled()) {
				logger.debug("Trace service stopped");
			}
			traceService = null;
		} catch(NoSuchObjectException e) {
			logger.error("Unable to find RMI object", e, new Object[0]);
		} catch (NamingException e) {
			logger.error("Error when stopping RMI service", e, new Object[0]);
		}
		if (logger.isDebugEnabled()) {
			logger.debug("RMI registry stopped");
		}
		//
		// Takes care of RMI configuration file ...
		//
		File rmiFile = new File(DirectoryManager.getRmiFileName());
		if (rmiFile.exists()) {
			// deleteOnExit removes the file only when this JVM ends, so it stays on disk for the
			// rest of shutdown.
			rmiFile.deleteOnExit();
		}
		if (logger.isInfoEnabled()) {
			logger.info("1010", new Object[0]);
		}
	}
	
	/**
	 * Indicates that the server is initialized
	 *
	 * @return true if the server is initialized
	 */
	public static boolean isInitialized() {
		return serverInitialized;
	}
	
	/**
	 * Returns the server's executor
	 *
	 * @return Executor
	 */
	public static Executor getExecutor() {
		return executor;
	}

	/**
	 * Access to configuration data
	 *
	 * @return Configuration
	 */
	public static com.quatetro.dispatcher.utils.Configuration getConfiguration() {
		return configuration;
	}
	
	/**
	 * Gets the server context
	 * 
	 * @return ServerContext
	 */
	public static ServerContext getContext() {
		return OpenHRServer.context;
	}
	
	/**
	 * Returns the credential vault
	 * 
	 * @return CredentialVault
	 */
	public static CredentialVault getCredentialVault() {
		return credentialVault;
	}
	
	/**
	 * Gets the message dispatcher
	 * 
	 * @return MessageDispatcher
	 */
	public static MessageDispatcher getMessageDispatcher() {
		return messageDispatcher;
	}

	/**
	 * Gets the system topology provider used by the current OpenHR server
	 * 
	 * @return ISystemTopologyProvider
	 */
	@Override
	public ISystemTopologyProvider getSystemTopologyProvider() {
		return context.getSystemTopologyProvider();
	}

	/**
	 * Gets the name of the function associated to the current server
	 * 
	 * @return String
	 */
	@Override
	public String getFunctionName() {
		// Returns null when the key is absent. A blank value is returned as it is.
		final String key = "global.name";
		if (commonsConfiguration.containsKey(key)) {
			return commonsConfiguration.getString(key);
		}
		return null;
	}

	/**
	 * Gets the name of the node associated to the current server
	 * 
	 * @return String
	 */
	@Override
	public String getNodeName() {
		final String key = "global.node";
		if (commonsConfiguration.containsKey(key)) {
			return commonsConfiguration.getString(key);
		}
		return null;
	}

	/**
	 * Gets the function type. In the current case, returns <b>OPS</b>.
	 */
	@Override
	public String getFunctionType() {
		return "OPS";
	}

	/**
	 * Returns commons configuration.
	 * 
	 * @return Configuration
	 */
	@Override
	public org.apache.commons.configuration.Configuration getCommonsConfiguration() {
		return commonsConfiguration;
	}
	
	/**
	 * Starts administration service
	 * 
	 * @throws Exception
	 */
	private void startAdminService() throws Exception {
		if (logger.isDebugEnabled()) {
			logger.debug("Starting admin service  ...");
		}
		adminService = new AdminService(this);
		adminService.start();
	}
	
	/**
	 * <p>This method validates configuration vs system topology: the configured function
	 * must be an OpenHR server function and the configured (or single) node must exist in it.
	 * The resolved node name is stored in <code>global.node</code>.</p>
	 * @throws ConfigurationException
	 * @throws Exception
	 */
	private void checkConsistency() throws Exception {
		// With no global.name, nothing is checked and global.node is left as it is.
		try {
			//
			// If we do not have any function name in configuration, do nothing.
			//
			String functionName = getFunctionName();
			if (StringUtils.isBlank(functionName)) {
				if (logger.isDebugEnabled()) {
					logger.debug("No function name found in configuration");
				}
				return;
			} else {
				if (logger.isDebugEnabled()) {
					logger.debug("Function name is <" + functionName + ">");
				}
			}
			//
			// Retrieve the function from the system topology
			//
			ISystemTopology topology = context.getSystemTopologyProvider().getSystemTopology();
			IFunction function = topology.getEnvironment().getFunction(functionName);
			//
			// Retrieve possible OPS function names
			//
			List<IFunction> functions = topology.getEnvironment().getFunctions(IFunction.Type.OPENHR_SERVER);
			StringBuffer buffer = new StringBuffer();
			String separator = "";
			for (Iterator<IFunction> iter = functions.iterator(); iter.hasNext();) {
				IFunction curFunction = iter.next();
				buffer.append(separator);
				buffer.append(curFunction.getName());
				separator = ", ";
			}
			//
			// Verify if a function is known and is declared as an OPS
			//
			if (function == null || !function.getType().equals(IFunction.Type.OPENHR_SERVER)) {
				if (function == null) {
					logger.fatal("9051", new Object[] { functionName, buffer });
					throw new ConfigurationException("The function <" + functionName + "> is not defined in the system topology");
				} else {
					logger.fatal("9052", new Object[] { functionName, buffer });
					throw new ConfigurationException("The function <" + functionName + "> is not defined as a OpenHR server function in the system topology");
				}
			}
			//
			// If we do not have any node name in configuration, do nothing.
			//
			String nodeName = getNodeName();
			if (StringUtils.isBlank(nodeName)) {
				// A clustered function with no node configured is accepted without any node check.
				if (function.isClustered()) {
					if (logger.isDebugEnabled()) {
						logger.debug("No node name found in configuration");
					}
					return;
				} else {
					if (logger.isDebugEnabled()) {
						logger.debug("Function <" + functionName + "> is not clustered");
					}
					// A non-clustered function with no node configured uses its first node.
					nodeName = function.getNodes().get(0).getName();
				}
			} else {
				if (logger.isDebugEnabled()) {
					logger.debug("Node name is <" + nodeName + ">");
				}
			}
			//
			// Check if this node exists
			//
			INode node = function.getNode(nodeName);
			if (node == null)
			{
				throw new ConfigurationException("Node <" + nodeName + "> does not exist in function <" + functionName + ">");
			}
			// Stored so that getNodeName and mergeConfigurations pick up the resolved node.
			commonsConfiguration.setProperty("global.node", nodeName);
		} catch (ConfigurationException e) {
			throw e;
		} catch (Throwable e) {
			// Any failure other than ConfigurationException is logged and wrapped, so start sees
			// only ConfigurationException from here.
			logger.fatal("9054", e, new Object[0]);
			throw new ConfigurationException("An exception occurred while getting system topology", e);
		}
	}
	
	/**
	 * Merge different configurations about the current OpenHR server.
	 * 
	 * @throws Exception
	 */
	private void mergeConfigurations() throws Exception {
		// Must run after checkConsistency. That method may store the resolved global.node, and it
		// has verified the function type that the casts below rely on. The merged view replaces
		// commonsConfiguration. Message servers and checkPortConfiguration saw only the start
		// file, while the asynchronous daemon, the RMI registry and the admin service read the
		// merged view.
		ISystemTopology topology = context.getSystemTopologyProvider().getSystemTopology();
		// A CompositeConfiguration answers from the first configuration that holds a key. The
		// start file is added first, so it overrides any topology value.
		CompositeConfiguration compositeConfiguration = new CompositeConfiguration();
		//
		// (1) Start configuration file has the highest priority
		//
		compositeConfiguration.addConfiguration(commonsConfiguration);
		//
		// (2) System topology configuration has the second priority
		//
		String functionName = getFunctionName();
		String nodeName = getNodeName();
		//
		// Simple case ... no function name is given
		//
		if (StringUtils.isBlank(functionName)) {
			// Used when no function is named, in which case checkConsistency returned early. Only
			// the OpenHR server global parameters apply.
			MapConfiguration globalConfiguration = new MapConfiguration(new HashMap<Object, Object>((topology.getEnvironment().getGlobalParameters(IFunction.Type.OPENHR_SERVER))));
			compositeConfiguration.addConfiguration(globalConfiguration);
		} else {
			//
			// A function is set ... but maybe no node is set ...
			//
			IOpenHRServerFunction function = (IOpenHRServerFunction) topology.getEnvironment().getFunction(functionName);
			if (StringUtils.isBlank(nodeName)) {
				MapConfiguration functionConfiguration = new MapConfiguration(new HashMap<Object, Object>(function.getParameters()));
				compositeConfiguration.addConfiguration(functionConfiguration);
			} else {	
				//
				// A node is set ...
				//
				IOpenHRServerNode node = (IOpenHRServerNode) function.getNode(nodeName);
				// Node parameters are copied into a new map, so the property set below never
				// writes into the topology's own map.
				MapConfiguration nodeConfiguration = new MapConfiguration(new HashMap<Object, Object>(node.getParameters()));
				//
				// Specific tuning ...
				//
				nodeConfiguration.setProperty("administration.port", Integer.toString(node.getAdminPort()));
				compositeConfiguration.addConfiguration(nodeConfiguration);
			}
		}
		//
		// Set current configuration to the composite configuration
		//
		commonsConfiguration = compositeConfiguration;
		//
		// Logs the configuration ...
		//
		if (OPHRSLogger.main.isInfoEnabled()) {
			OPHRSLogger.main.info("1013", new Object [] { ConfigurationUtils.toString(commonsConfiguration) });
		}
	}
	
	/**
	 * This method checks the hr_design port and the <xxx.port> property values of
	 * the message servers. An error is logged when two of them share the same value.
	 */
	private void checkPortConfiguration() {
		Map<String, Integer> allocatedServerPorts = new HashMap<String, Integer>(8);
		//
		// The hr_design port is allocated first
		//
		allocatedServerPorts.put("hr_design", configuration.getPort());
		for (String messageServerPrefix : commonsConfiguration.getStringArray("global.message_servers")) {
			String currentMessagePort = messageServerPrefix + "." + "port";
			boolean portConfigured = commonsConfiguration.containsKey(currentMessagePort);
			if  (portConfigured) {
				int messageServerPort = commonsConfiguration.getInt(currentMessagePort, 0);
				// A port of 0 is never reported as a collision. For example, with hr_design on
				// 8800 and a.port=8800, error 3004 names hr_design and a.
				if (messageServerPort != 0) {
					if (allocatedServerPorts.containsValue(messageServerPort)) {
						String collisionServer = "";
						for (Map.Entry<String, Integer> entry : allocatedServerPorts.entrySet()) {
							int serverPort = entry.getValue();
							if (serverPort == messageServerPort) {
								collisionServer = entry.getKey();
								break;
							}
						}
						logger.error("3004", new Object[] { collisionServer, messageServerPrefix, Integer.toString(messageServerPort) });
					}
				}
				// Ports of 0 are recorded too, but they can never match, because only non-zero
				// ports are looked up.
				allocatedServerPorts.put(messageServerPrefix, messageServerPort);
			}
		}
	}
	
}
