package com.quatetro.dispatcher.utils;

import com.quatetro.dispatcher.OPHRSLogger;
import com.quatetro.io.PasswordUtils;
import com.quatetro.logging.Log;

import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

/**
 * This class stores and handles a dispatcher configuration. It is built and
 * filed with the parameters that are given in the dispatcher.properties resource bundle
 */
public class Configuration {
	
	// The logger to track the execution of the Dispatcher
	// Invariant: is not null
	private static final Log logger = OPHRSLogger.main;

	// The wrapped commons Configuration
	private org.apache.commons.configuration.Configuration commonsConfiguration;
	
	// The number of threads to execute COBOL/CICS or COBOL/IMS programs in the same
	// JVM
	private int programThreadCount = 3;
	
	// The enabled debug mode of the COBOL programs
	private boolean debugEnabled;

	// The enabled trace mode of the COBOL programs
	private boolean traceEnabled;
	
	// The enabled time measure mode of the COBOL programs
	private boolean timeMeasureEnabled;
	
	// The name of executable 
	private String executableName;

	// The name of client application 
	private String clientName;

	// The CICS or IMS transaction code to use when reaching the CICS or IMS server
	// Invariant: may be null or may be an non empty string. When equals to null,
	// then no transactional monitor is used, and the built-in Design Sever is used
	private String transactionCode;
	
	// The HR Data Store name to use when reaching the CICS or IMS server
	// Invariant: may be null or may be an non empty string.
	private String dataStore;

	// The RACF groupid to use when reaching the CICS or IMS server
	// Invariant: may be null or may be an non empty string.
	private String racfGroup;

	// The message identifier to use when reaching the CICS or IMS server
	// May be null, or may be an non empty string. 
	private String messageId;
	
	// The user identifier to use when reaching the CICS or IMS server
	// Invariant: may be null or may be an non empty string.
	private String userId;

	// The security strategy to be used between the client applications and
	// HR Design transactional servers. It is used only when the transactional
	// servers are IMS ones.
	// Invariant: contains the security required by the transactional servers
	// The default value is SecurityLevel.NONE
	private SecurityLevel securityLevel = SecurityLevel.NONE;
	
	// The user password to use when reaching the CICS or IMS server
	// Invariant: may be null or may be an non empty string.
	private String userPassword;
	
	// The new user password to use when reaching an IMS server
	// and when the password is expired
	// Invariant: may be null or may be an non empty string.
	// The initial value is 8 times a ' ' characters
	private String newUserPassword;

	// The host of the design server to called
	// Invariant: is not null.
	private String designServerAddress;
	
	// True when the built-in design server is used, i.e. when no
	// transactional monitor is defined.
	private boolean isDesignServerLocal;
	
	private String callbackHost;
	
	// The host of the design server on which the design server callbacks
	// are sent to.
	// Invariant: is not null.
	private String designServerCallbackAddress;

	// The port of the design server to called
	private int port;

	// The cipherPasswordEnabled initialized to true if the password is ciphered
	// by the converter, or to false either if the password is not ciphered,
	// the converter must perform this cipher.
	// An access to the host with basic level is not supported if this flag is equal to false 
	private boolean cipherPasswordEnabled;

	// The transactional monitor used in the last part of the message processing
	// Type: enumeration
	// Invariant: may take one of the following value: null, TransactionalMonitor.CICS,
	// or TransactionalMonitor.IMS
	// When equals to null, no transactional monitor is used, and the built-in
	// Design Server is used. When equals to TransactionalMonitor.CICS,
	// the processing is done through the CICS transactional monitor. When
	// equals to TransactionalMonitor.IMS, the processing is done through
	// the IMS transactional monitor.
	private TransactionalMonitor transactionalMonitor;

	// The encoding used for the whole dispatcher.
	// Invariant: May be empty or null. When empty or null, the VM's default
	// encoding is used.
	private String encoding;

	// The boolean indicating if the runtimes must be reused between two calls
	// Type: boolean
	private boolean reuseCobolRuntimeEnabled;

	// The encoding used by the part of the project using the pipedWriter.
	// When null, the dispatcher encoding is used instead.
	// Invariant: May be empty or null.
	private String pipeCodePage = null;

	//The trace file name pattern
	// Invariant: May be null
	private String traceFileNamePattern = null;

    // Warn the user when the duration of a remote program call exceeds a certain limit (in milliseconds)
    private int warningThreshold;

    /** The minimal delay before the traces are activated when COBOL calls are made through
     * the Dispatcher. This parameter is useful only when the trace activation toggler is
     * activated, when COBOL calls are made through the Dispatcher, and when the request
     * is transactional (i.e. it is not deferred)
    */
    private long traceActivationDelay = 1000;

	/**
	 * Initializes a Configuration
	 * @param commonsConfiguration the configuration.
	 */
	@SuppressWarnings("deprecation")
	public void init(org.apache.commons.configuration.Configuration commonsConfiguration) {
		this.commonsConfiguration = commonsConfiguration;

		if (logger.isDebugEnabled()) {
			logger.debug("Initializing configuration ... ");
		}
		
		designServerAddress =
			commonsConfiguration.getString("hr_design.server"); // The server to call.
		
		// A missing port gives 0.
		port = commonsConfiguration.getInt("hr_design.port", 0);

		// Copied before the local-server setup rewrites designServerAddress, so the callback host
		// keeps the configured value, possibly null.
		callbackHost = designServerAddress;

		// Null or blank means the VM's default encoding; see isEncodingDefined.
		encoding = commonsConfiguration.getString("hr_design.encoding");
		
		// Configures the thread count
		programThreadCount = commonsConfiguration.getInt("hr_design.thread_count", 3);
		
		//Configure the transactional monitor
		transactionalMonitor = TransactionalMonitor.fromName(commonsConfiguration.getString("hr_design.transactional_monitor"));
		
		// Configures the transaction
		transactionCode = commonsConfiguration.getString("hr_design.transaction");

		// This and the user id, password, RACF group and message id are null when their keys are
		// absent.
		dataStore = commonsConfiguration.getString("hr_design.datastore");
		
		// The password ciphering is enabled to true by default
		cipherPasswordEnabled = commonsConfiguration.getBoolean("hr_design.encrypt_itoc_password", true);

        userId = commonsConfiguration.getString("hr_design.userid");
		// Holds the configured value until cipherPassword, which may replace it with its ciphered
		// form.
		userPassword = commonsConfiguration.getString("hr_design.password");
		racfGroup = commonsConfiguration.getString("hr_design.racf_group");
		messageId = commonsConfiguration.getString("hr_design.message_id");
		
		//Retrieve security strategy to use 
		securityLevel = SecurityLevel.byId(commonsConfiguration.getString("hr_design.security_strategy", "none"));
		
		// The new user password is initialized with spaces
		newUserPassword=StringUtils.repeat(" ",8);
		
		debugEnabled = commonsConfiguration.getBoolean("hr_design.debug_enabled", false);
		traceEnabled = commonsConfiguration.getBoolean("hr_design.trace_enabled", false);		
		
		timeMeasureEnabled = commonsConfiguration.getBoolean("hr_design.time_measure_enabled", false);		
		reuseCobolRuntimeEnabled = commonsConfiguration.getBoolean("hr_design.reuse_cobol_runtimes", false);		

		clientName = commonsConfiguration.getString("hr_design.client_name");
		executableName = commonsConfiguration.getString("hr_design.executable");
		
		// Configures the trace file name pattern. 
		traceFileNamePattern = commonsConfiguration.getString("hr_design.trace_file_name_pattern", null);
		
		// Blank values become null so that getPipePageCode falls back to the dispatcher encoding.
		pipeCodePage = StringUtils.trimToNull(commonsConfiguration.getString("internal_message_sender.encoding"));
		
		// Milliseconds; 2000 when the key is absent.
		warningThreshold = commonsConfiguration.getInteger("stop_watch.warning_threshold", 2000);

		// Milliseconds; 1000 when the key is absent.
		traceActivationDelay = commonsConfiguration.getInt("trace.activation_delay", 1000);
		
		// Configures the transactional monitor if started
		configureTransactionalDesignServer();
		
		// Configures the non transactional monitor
		configureNonTransactionalDesignServer();

		// Ciphers the user password when the converter does not cipher it
		cipherPassword();
		
		// The setup steps above are mutually exclusive on isTransactionalMonitorDefined, so
		// exactly one of them runs; cipherPassword reads the monitor they settled.
		logDefaultEncoding();

		// Runs last so it logs the final addresses and transaction code, not the raw configured
		// ones.
		debugConfiguration();
		
		if (logger.isDebugEnabled()) {
			logger.debug("Configuration successfully initialized");
		}
	}
	

	/**
	 * @return the thread count parameter
	 */
	public int getProgramThreadCount() {
		return programThreadCount;
	}

	public String getTransactionCode() {
		return transactionCode;
	}

	public String getEncoding() {
		return encoding;
	}

	/**
	 * @return true if and only the encoding is defined.
	 */
	public boolean isEncodingDefined() {
		// Whitespace-only counts as undefined.
		return !StringUtils.isBlank(encoding);
	}
	
	public TransactionalMonitor getTransactionalMonitor() {
		return transactionalMonitor;
	}

	public String getDataStore() {
		return dataStore;
	}

	public String getRacfGroup() {
		return racfGroup;
	}

	public String getMessageId() {
		return messageId;
	}

	public String getUserId() {
		return userId;
	}

	public String getUserPassword() {
		return userPassword;
	}

	public String getDesignServerAddress() {
		return designServerAddress;
	}

	public String getDesignServerCallbackAddress() {
		return designServerCallbackAddress;
	}

	public int getPort() {
		return port;
	}

	public boolean isCipherPasswordEnabled() {
		return cipherPasswordEnabled;
	}

	public com.quatetro.dispatcher.utils.SecurityLevel getSecurityLevel() {
		return securityLevel;
	}
	
	public String getNewUserPassword(){
		return newUserPassword;
	}
	
	/**
	 * @return true if and only the design server run in debug mode
	 */
	public boolean isDebugEnabled() {
		return debugEnabled;
	}

	/** @return true if and only the design server run in trace mode */
	public boolean isTraceEnabled() {
		return traceEnabled;
	}
	
	/** @return true if and only the design server run in time measure mode */
	public boolean isTimeMeasureEnabled() {
		return timeMeasureEnabled;
	}
	
	/**
	 * @return true if and only the design server must reuse the COBOL runtime 
	 * among a group of threads
	 */
	public boolean isReuseCobolRuntimeEnabled() {
		return reuseCobolRuntimeEnabled;
	}

	public String getClientName() {
		return clientName;
	}

	public String getExecutableName() {
		return executableName;
	}

	public String getTraceFileNamePattern() {
		return traceFileNamePattern;
	}

	/**
	 * @return true if and only a non null transactional monitor has been
	 * defined
	 */
	public boolean isTransactionalMonitorDefined() {
		return transactionalMonitor != null;		
	}
	
	public boolean isDesignServerLocal() {
		return isDesignServerLocal;
	}
	
	public String getPipePageCode() {
		// Falls back to the dispatcher encoding, which may itself be null.
		return pipeCodePage == null ? encoding : pipeCodePage;
	}

	/**
	 * Determines if the configuration contains an element whose prefix is the given one.
	 *  
	 * @param prefix the prefix, e.g. hr_design
	 * @return <code>true</code> if the configuration contains an element whose prefix is the field. 
	 */
	public boolean prefixExists(String prefix) {
		// False before init, while the wrapped configuration is still null.
		return commonsConfiguration != null && !commonsConfiguration.subset(prefix).isEmpty();
	}


	public int getWarningThreshold() {
		return warningThreshold;
	}


	public long getTraceActivationDelay() {
        return traceActivationDelay;
    }


    private void logDefaultEncoding() {
		if (logger.isInfoEnabled()) {
			// The missing-encoding warning is nested in this check, so it is only emitted when
			// info logging is enabled.
			logger.info(
					"1080",
					new Object [] {
							StringUtils.isBlank(encoding) ? "Undefined" : encoding
					});
			
			if (!isEncodingDefined()) {
				logger.warn(
						"2080",
						new Object [] {
								getDefaultWriterEncoding()
					});
			}
		}
	}

	/**
	 * @return the VM's default encoding.
	 */
	private static String getDefaultWriterEncoding() {
		 // A writer built without a charset reports the VM default; the in-memory stream means
		 // nothing is written anywhere.
		 OutputStreamWriter writer = new OutputStreamWriter(new ByteArrayOutputStream());
		 String encoding = writer.getEncoding();
		 IOUtils.closeQuietly(writer);

		 return encoding;
	}

	/**
	 * Logs the design server configuration when debug is enabled.
	 */
	private void debugConfiguration() {
		if (logger.isDebugEnabled()) {
			logger.debug(String.format("Local HR Design Server: %s",
					isDesignServerLocal() ? "true" : "false"));
			logger.debug(String.format("HR Design Server Transactional monitor: <%s>",
					transactionalMonitor == null ? "Undefined" : transactionalMonitor.getName()));
			logger.debug(String.format("HR Design Server Transaction code: <%s>",
					StringUtils.isBlank(transactionCode) ? "Undefined" : transactionCode));
			logger.debug(String.format("HR Design Server: <%s>", designServerAddress));
			logger.debug(String.format("HR Design Server port: <%s>", port));
			logger.debug(String.format("HR Design Server callback host: <%s>",
					StringUtils.isBlank(callbackHost) ? "Undefined" : callbackHost));
			logger.debug(String.format("HR Design Server callback address: <%s>",
					StringUtils.isBlank(designServerCallbackAddress) ? "Undefined" : designServerCallbackAddress));
			logger.debug(String.format("HR Design Server threads: <%s>", Integer.toString(programThreadCount)));
		}
	}
	
	/**
	 * This method ciphers the user password when the converter does not
	 * cipher it and the transactional monitor is IMS.
	 * This method throws a RuntimeException if an error occurs while ciphering.
	 */
	private void cipherPassword() throws RuntimeException {
		// Outside the IMS case with ciphering disabled, the flag is forced to true, so
		// isCipherPasswordEnabled reports false only when the password was ciphered here.
		if (cipherPasswordEnabled || !isTransactionalMonitorDefined() || !transactionalMonitor.isIms()){
			cipherPasswordEnabled = true;
		}else{
			try {
				// On success the stored password is replaced by its ciphered value; any failure is
				// rethrown unchecked with its cause.
				userPassword = PasswordUtils.cipher(userPassword);
			} catch (Exception e) {
				throw new RuntimeException("Error when ciphering user password", e);
			}
		}	
	}

	/**
	 * Ensures valid content for the transactional monitor attribute when
	 * used.
	 * @throws RuntimeException when a configuration error is detected
	 */
	private void configureTransactionalDesignServer() throws RuntimeException {
		if (isTransactionalMonitorDefined()) {
			isDesignServerLocal = false; 
			// IMS is rejected before the other checks, so an IMS setup fails here whatever else is
			// set.
			if(transactionalMonitor.isIms()){
				throw new RuntimeException(
						"As of version 7.0, the transactional monitor IMS isn't supported any more");
			}
			// Any other defined monitor is normalised to CICS.
			transactionalMonitor = TransactionalMonitor.CICS;
			// With a monitor, both the server and the transaction code are mandatory; init stops
			// on the first one missing.
			if (StringUtils.isBlank(designServerAddress)) {
				throw new RuntimeException(
						String.format(
								"Parameter <%s> must be set when using a transactional monitor.",
								"hr_design.server"));				
			}
			if (StringUtils.isBlank(transactionCode)) {
				throw new RuntimeException(
						String.format(
								"Parameter <%s> must be set when using a transactional monitor.",
								"hr_design.transaction"));				
			}
			try {
				// The callback address is this host's IP; if the host cannot be resolved,
				// "localhost" is used, and finally logs whichever was chosen.
				designServerCallbackAddress = InetAddress.getLocalHost().getHostAddress();
			} catch (UnknownHostException uhe) {
				designServerCallbackAddress = "localhost";
			} finally {
				logger.info("1030",
						new Object [] {designServerCallbackAddress});
			}
		}
	}

	/**
	 * Configures the built-in design server when no transactional monitor
	 * is used.
	 * @throws RuntimeException when a configuration error is detected
	 */
	private void configureNonTransactionalDesignServer() throws RuntimeException {
		if (!isTransactionalMonitorDefined()) {
			isDesignServerLocal = true; 
			// A configured server is ignored in local mode, with a warning.
			if (!StringUtils.isBlank(designServerAddress)) {
				logger.warn(
						"2025",
						new Object [] {
								"hr_design.server",
								designServerAddress});				
			}
			// The design server must be the localhost
			designServerAddress = "127.0.0.1";
			// The callback goes to the same loopback address.
			designServerCallbackAddress = designServerAddress;
			// A placeholder, so the transaction code is never null in local mode.
			transactionCode = "----";
			logger.info("1030",
					new Object [] {designServerCallbackAddress});
		}
	}
}
