package com.quatetro.dispatcher;

import com.quatetro.dispatcher.exception.InitializationException;
import com.quatetro.dispatcher.exception.ReadWriteException;
import com.quatetro.dispatcher.process.CicsServerProcess;
import com.quatetro.dispatcher.process.UnixWindowsServerProcess;
import com.quatetro.dispatcher.response.ResponseHandler;
import com.quatetro.dispatcher.service.QueueingService;
import com.quatetro.dispatcher.utils.DispatcherUtils;
import com.quatetro.dispatcher.utils.TransactionalMonitor;
import com.quatetro.logging.Log;

import java.net.Socket;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * Manages the association between a socket and a server process
 * 
 */
public class ServerProcessManager {
	/**
	 * Transaction-level logger; every debug call below is guarded by isDebugEnabled so the message
	 * strings are only built when they will be written.
	 */
	private static final Log logger = OPHRSLogger.transaction;

	/** Service that created this ServerProcessManager */
	private final QueueingService queueingService;

	/** An identifier that will be unique for this ServerProcessManager */
	private final int processUnid = generateProcessUnid();

	/** The current state of this ServerProcessManager, either ACTIVE or INACTIVE */
	private State state;

	/** The current or first message that will be processed */
	private ServiceMessage currentMessage;

	/** The server process that will be used for the current or next message */
	private IServerProcess serverProcess;

	/** Time of the last access to this ServerProcessManager */
	private long lastAccess;

	/** TRUE once the server process that was last started has called back */
	private boolean calledBack;

	/**
	 * Activity state of a ServerProcessManager
	 */
	private static class State {
		private static final State ACTIVE = new State();
		private static final State INACTIVE = new State();

		public boolean isActive() {
			return this.equals(ACTIVE);
		}

		public boolean isInactive() {
			return this.equals(INACTIVE);
		}
	}

	/**
	 * Instances 'unids' are unique in the application run
	 */
	private static int nextKey = 1;

	/**
	 * Generate the unique id for this instance
	 * 
	 * @return 1 to 9999
	 */
	private synchronized static int generateProcessUnid() {
		// max 4 digits but should not be negative
		int generatedKey = nextKey;
		// Ids run 1 to 9999 and then start again at 1, so after 9999 creations an id can repeat
		// while an older manager with the same id is still alive.
		nextKey++;
		if (nextKey == 10000) {
			nextKey = 1; // restart
		}
		return generatedKey;
	}

	/**
	 * Send the current message to the server process
	 * 
	 * @throws ReadWriteException
	 *             if an error was encoutered while communicating with the server process
	 */
	public void send() throws ReadWriteException {
		if (serverProcess == null) {
			throw new IllegalStateException("The server process hasn't been defined");
		}
		if (logger.isDebugEnabled()) {
			logger.debug("Instance <" + getId() + "> is sending message to server process ...");
		}
		ResponseHandler responseHandler = serverProcess.process(this.currentMessage);
		// A non-null handler means the process replied synchronously. The response timestamp is
		// recorded and the timeout reset before the response is forwarded to the client.
		if (responseHandler != null) {
			// notify that a response has been received
			currentMessage.notifyMessageProcessed();
			if (logger.isDebugEnabled()) {
				logger.debug("Server process replied. Forwarding response to client ...");
			}
			resetTimeOut();
			responseHandler.handleResponse();
		}
		else {
			// in case nothing could be sent by callback
			if (currentMessage != null) {
				// Only this branch checks for null; the branch above dereferences currentMessage
				// unconditionally.
				currentMessage.notifyMessageProcessed();
			}

			// message will be processed later
			if (logger.isDebugEnabled()) {
				logger.debug("Server process didn't reply. Waiting for response ...");
			}
		}
		resetTimeOut();
	}

	/**
	 * Constructor
	 * 
	 * @param queueingService
	 */
	public ServerProcessManager(QueueingService queueingService) {
		this.queueingService = queueingService;
		this.currentMessage = null;
		this.serverProcess = null;

		setInactive();
		resetTimeOut();
	}

	/**
	 * Create a new server process
	 * 
	 * @throws InitializationException
	 */
	private IServerProcess createProcess() throws InitializationException {
		IServerProcess serverProcess = null;

		// No monitor means a local Unix or Windows process. CICS is supported, IMS fails with a
		// checked exception, and any other monitor fails with an unchecked one.
		TransactionalMonitor transactionalMonitor = OpenHRServer.getConfiguration().getTransactionalMonitor();

		if (transactionalMonitor != null) {
			if (transactionalMonitor.isCics()) {
				serverProcess = new CicsServerProcess(this, OpenHRServer.getConfiguration(), OpenHRServer.getMessageDispatcher());
			}
			else if (transactionalMonitor.isIms()) {
				throw new InitializationException("As of version 7.0, the transactional monitor IMS isn't supported any more");
			}
			else {
				throw new UnsupportedOperationException("Unexpected TransactionalMonitor <" + transactionalMonitor + ">");
			}
		}
		else {
			serverProcess = new UnixWindowsServerProcess(this);
		}

		return serverProcess;
	}

	/**
	 * Start the server process associated to this ServerProcessManager without performing any security check if it is supported by the transactional
	 * monitor. If it is a UNIX process, then it will be associated to it thanks to the callback mecanism
	 * 
	 * @throws InitializationException
	 * @throws ReadWriteException
	 */
	public void start() throws InitializationException, ReadWriteException {
		serverProcess = createProcess();
		setCalledBack(false);
		serverProcess.start();

		// A process that is not immediately usable blocks this thread until the callback arrives;
		// otherwise the message is sent at once.
		if (!serverProcess.isImmediatelyUsable()) {
			// if the process isn't usable (which is likely to be the case, especially for UNIX), then wait for callback
			waitForCallback();
		}
		else {
			// send the request to the server process
			activate(); // no auth check
		}

		resetTimeOut();
	}

	/**
	 * Wait for callback during initialization once the server process is started
	 */
	private void waitForCallback() {
		synchronized (this) {
			// wait until this instance has been called back
			try {
				if (logger.isDebugEnabled()) {
					logger.debug("Waiting for call back ...");
				}
				// Releases this manager's monitor until the server process has called back, which
				// may have happened before this wait. An interrupt also ends the wait, and the method
				// then returns as if called back, with the thread's interrupt flag set again.
				while (!calledBack) {
					wait();
				}
				if (logger.isDebugEnabled()) {
					logger.debug("Called back");
				}
			}
			catch (InterruptedException ie) {
				Thread.currentThread().interrupt();
			}
		}
	}

	/**
	 * Record whether the server process has called back, and wake the thread that waits for it
	 * 
	 * @param calledBack
	 */
	public synchronized void setCalledBack(boolean calledBack) {
		this.calledBack = calledBack;
		notify();
	}

	/**
	 * Start the server process associated to this ServerProcessManager with supplementary security check. If it is a UNIX process, then it will be
	 * associated to it thanks to the callback mechanism
	 * 
	 * @throws InitializationException
	 * @throws ReadWriteException
	 */
	public void startWithSecurityCheck() throws InitializationException, ReadWriteException {
		// Needs a current message with a header. Credentials are looked up by its virtual session
		// id before the new process is created.
		final String userCode = OpenHRServer.getCredentialVault().getUserCode(this.currentMessage.getHeader()
				.getVirtualSessionId());
		final String userPassword = OpenHRServer.getCredentialVault()
				.getPassword(this.currentMessage.getHeader().getVirtualSessionId());
		final String newUserPassword = OpenHRServer.getCredentialVault().getNewPassword(this.currentMessage
				.getHeader().getVirtualSessionId());
		this.serverProcess = createProcess();
		setCalledBack(false);
		serverProcess.startWithSecurityEnabled(OpenHRServer.getConfiguration().getTransactionCode(), userCode, userPassword, newUserPassword);

		// Set before waiting, so a later activate() sends the message instead of restarting the
		// process again.
		this.currentMessage.setSecurityChecked(true);

		if (!serverProcess.isImmediatelyUsable()) {
			// if the process isn't usable (which is likely to be the case, especially for UNIX), then wait for callback
			waitForCallback();
		}
		else {
			// send the request to the server process
			activate(); // no security check to do
		}

		resetTimeOut();
	}

	/**
	 * Restart the server process with auth check activated
	 * 
	 * @throws InitializationException
	 * @throws ReadWriteException
	 */
	private void restartWithSecurityCheck() throws InitializationException, ReadWriteException {
		// Marked inactive first so the starting timeout applies while the process is restarted.
		setInactive();

		// stop this process permanently
		if (this.serverProcess != null) {
			this.serverProcess.stop();
		}

		// start process once again, this time with security enabled
		startWithSecurityCheck();
	}

	/**
	 * Set the state flag to INACTIVE
	 */
	private void setInactive() {
		this.state = State.INACTIVE;
	}

	/**
	 * De-activate the process locally and stop it
	 */
	public void desactivate() {
		desactivate(null);
	}

	/**
	 * De-activate the process locally and stop it, with an optional message to the client
	 * 
	 * @param messageForClient
	 */
	public void desactivate(String messageForClient) {
		// The state is captured before it is cleared, because the client error below is only sent
		// when the manager was active.
		State prevState = this.state;
		setInactive();

		ServiceMessage prevMessage = currentMessage;
		currentMessage = null;

		if (this.serverProcess != null) {
			this.serverProcess.stop();
		}

		// send back error code to client
		if (prevMessage != null) {
			if (prevState.isActive() && messageForClient != null) {
				DispatcherUtils.sendSystemError(prevMessage.getWriter(), "TR", "AN", messageForClient);
			}
			prevMessage = null;
		}
	}

	/**
	 * Return the time when this ServerProcessManager will time out
	 * 
	 * @return
	 */
	public long getTimeOut() {
		// Three cases. Active and idle uses the idle timeout, active and busy uses the working
		// timeout, and inactive (starting) also reads the working timeout. With a timeout of 30
		// and lastAccess L the result is L + 30000. A value of zero or less makes the deadline
		// now. The product is computed in int, so a timeout must stay at or below 2147483 seconds.
		if (this.state.isActive()) {
			if (isIdle()) {
				int idleTimeOut = this.queueingService.getIdleTimeOut();
				if (idleTimeOut > 0) {
					return this.lastAccess + (idleTimeOut * 1000);
				}
				else {
					// time out immediately
					return System.currentTimeMillis();
				}
			}
			else { // busy
				int workingTimeOut = this.queueingService.getWorkingTimeOut();
				if (workingTimeOut > 0) {
					return this.lastAccess + (workingTimeOut * 1000);
				}
				else {
					// time out immediately
					return System.currentTimeMillis();
				}
			}
		}
		else { // starting
			int startingTimeOut = this.queueingService.getWorkingTimeOut();
			if (startingTimeOut > 0) {
				return this.lastAccess + (startingTimeOut * 1000);
			}
			else {
				// time out immediately
				return System.currentTimeMillis();
			}
		}
	}

	/**
	 * Record the current time as the last access to this ServerProcessManager
	 */
	public void resetTimeOut() {
		this.lastAccess = System.currentTimeMillis();
	}

	/**
	 * Return TRUE if no message is associated to this instance
	 * 
	 * @return
	 */
	public boolean isIdle() {
		// An inactive manager is never idle, even when it has no message.
		return this.state.isActive() && this.currentMessage == null;
	}

	public QueueingService getQueueingService() {
		return queueingService;
	}

	/**
	 * Send message that was associated to this ServerProcessManager
	 * 
	 * @throws InitializationException
	 * @throws ReadWriteException
	 */
	public void activate() throws InitializationException, ReadWriteException {
		// fetches the current message if no message has yet been associated to this
		// instance
		if (this.currentMessage == null) {
			// remove message from queue
			setInactive();
			// The manager stays inactive, and so not idle, while the next queued message is taken.
			// A null result means the queue was empty.
			this.currentMessage = this.queueingService.removeMessage();
		}

		setActive();

		if (this.currentMessage != null) {
			// A message whose security has not been checked restarts the process with the user's
			// credentials. That path flags the message, so it is not restarted twice.
			if (!this.currentMessage.isSecurityChecked()) {
				// start process with security enabled
				restartWithSecurityCheck();
			}
			else {
				// send real request
				send();
			}
		}
		else {
			// With nothing to send, the idle timeout counts from now.
			resetTimeOut(); // just in case errors occurs
		}
	}

	private void setActive() {
		this.state = State.ACTIVE;
	}

	/**
	 * Associate a message to this ServerProcessManager
	 * 
	 * @param message
	 */
	public void setMessage(ServiceMessage message) {
		this.currentMessage = message;
	}

	/**
	 * Return the message associated to this ServerProcessManager
	 * 
	 * @return
	 */
	public ServiceMessage getMessage() {
		return currentMessage;
	}

	/**
	 * This method is called once the transaction that was underway has finished, normally or not. It will check the queue of pending messages and, if
	 * any, start a new transaction
	 */
	public void release() throws ReadWriteException {
		setInactive();

		// remove message from queue
		this.currentMessage = this.queueingService.removeMessage();
		setActive();

		if (this.currentMessage != null) {
			send();
		}
		else {
			resetTimeOut();
		}
	}

	/**
	 * Stop the server process associated with this ServerProcessManager
	 */
	public void stop() {
		// Assumes start() has already created the process.
		serverProcess.stop();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString() {
		return new ToStringBuilder(this).append("serviceName", getServiceName()).append("processUnid", this.processUnid)
				.append("active", this.state.isActive()).append("serverProcess", this.serverProcess).toString();
	}

	/**
	 * Return the identification of this ServerProcessManager
	 */
	public String getId() {
		return getServiceName() + "[" + this.processUnid + "]";
	}

	/**
	 * Return the name of the service of this ServerProcessManager
	 * 
	 * @return
	 */
	public String getServiceName() {
		return queueingService.getServiceName();
	}

	/**
	 * Return the header that will be written in the output stream. System error will always be equal to '00000000'
	 * 
	 * @return
	 */
	public String getHeader() {
		// Builds a 24-character header when the service name has at most 8 characters: name
		// right-padded with '*', unid in upper-case hex left-padded with '0', then eight zeros.
		// Service "PAY" with unid 255 gives "PAY*****000000FF00000000". Longer names are not
		// truncated, so the header grows. The largest unid, 9999, is 270F and fits the 8 hex
		// digits.
		return new StringBuffer(DispatcherUtils.MESSAGE_HEADER_LENGTH).append(StringUtils.rightPad(getServiceName(), 8, '*')).append(
				StringUtils.leftPad(Integer.toHexString(processUnid), 8, '0').toUpperCase()).append(StringUtils.repeat("0", 8)).toString();
	}

	/**
	 * Validate the server process associated to this ServerProcessManager
	 * 
	 * @return TRUE if the server process is still ready to process new transactions
	 */
	public boolean validate() {
		return this.serverProcess.validate();
	}

	/**
	 * Return TRUE if the server process associated to this ServerProcessManager is available immediately
	 * 
	 * @return
	 * @throws IllegalStateException
	 *             if the server process hasn't been set yet
	 */
	public boolean isImmediatelyUsable() {
		if (this.serverProcess == null) {
			throw new IllegalStateException("The server process hasn't been set");
		}

		return this.serverProcess.isImmediatelyUsable();
	}

	/**
	 * Bind the given socket to this ServerProcessManager
	 * 
	 * @param socket
	 * @throws IllegalArgumentException
	 *             if the given socket is null
	 * @throws IllegalStateException
	 *             if the server process hasn't been created or if this ServerProcessManager isn't runing in a Unix or Windows environment
	 */
	public void bind(Socket socket) {
		Validate.isTrue(socket != null, "The given socket is null");
		if (this.serverProcess == null) {
			throw new IllegalStateException("The server process hasn't been set");
		}
		else if (!(this.serverProcess instanceof UnixWindowsServerProcess)) {
			throw new IllegalStateException("The execution platform is neither Unix nor Windows");
		}

		((UnixWindowsServerProcess) this.serverProcess).setSocket(socket);
	}

	/**
	 * Set the process ID. It can only be for a Unix or Windows platform
	 * 
	 * @param processId
	 * @throws IllegalArgumentException
	 *             if the given process ID is whitespace, empty ("") or null
	 * @throws IllegalStateException
	 *             if the server process hasn't been created or if this ServerProcessManager isn't runing in a Unix or Windows environment
	 */
	public void setProcessId(String processId) {
		Validate.isTrue(!StringUtils.isBlank(processId), "The given process ID <" + processId + "> is blank");
		if (this.serverProcess == null) {
			throw new IllegalStateException("The server process hasn't been set");
		}
		else if (!(this.serverProcess instanceof UnixWindowsServerProcess)) {
			throw new IllegalStateException("The execution platform is neither Unix nor Windows");
		}

		((UnixWindowsServerProcess) this.serverProcess).setProcessId(processId);
	}

	public int getProcessUnid() {
		return processUnid;
	}
}
