/*
 * Dispatches a service's client messages to a bounded pool of ServerProcessManager instances, and
 * keeps a first-in, first-out queue for messages that no instance can take yet. process() first
 * reuses an idle, valid instance, then reserves a free pool slot and starts a new instance, and
 * otherwise leaves the message queued; processMessageWithSecurityEnabled() tries a new instance
 * first. Instances that report immediate usability are driven on the calling thread through every
 * queued message until the queue is empty. Failures go to handleException, which either hands the
 * message back for a delayed retry or answers the client with a system error. checkTimeOut() and
 * stop() take expired, invalid or all instances out of the pool.
 */
package com.quatetro.dispatcher.service;

import com.quatetro.dispatcher.IElementSelector;
import com.quatetro.dispatcher.OPHRSLogger;
import com.quatetro.dispatcher.OpenHRServer;
import com.quatetro.dispatcher.ServerProcessManager;
import com.quatetro.dispatcher.ServiceMessage;
import com.quatetro.dispatcher.exception.InitializationException;
import com.quatetro.dispatcher.exception.ReadWriteException;
import com.quatetro.dispatcher.utils.DispatcherUtils;
import com.quatetro.dispatcher.utils.ObjectPool;
import com.quatetro.logging.Log;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.configuration.Configuration;

/**
 * <p>
 * QueueingService implements the concrete way to process incoming messages from client.<br>
 * Each message is handle trying following steps :
 * 
 * 1 - Get a ServerProcessManager instance from pool who could handle the message
 * 1.1 - check for idle instance
 * 1.2 - instance found ? assign it to process message and exit, else go next step.
 * 2 - Check for free space to add new instance into pool
 * 2.1 - free space found ? create new instance, assign to process message and exit, else go next step.
 * 3 - Queue the message, waiting for a pool instance availability.
 * </p>
 * 
 */
public class QueueingService extends AbstractService {

	private static final Log logger = OPHRSLogger.service;

	/** pool */
	private ObjectPool<ServerProcessManager> processManagerPool;

	/** Message queue */
	private LinkedList<ServiceMessage> messages = new LinkedList<ServiceMessage>();

	/** pending task counter */
	private final AtomicLong taskCount = new AtomicLong();

	/**
	 * Constructor
	 * 
	 * @param serviceName
	 * @param configuration
	 */
	public QueueingService(String serviceName, Configuration configuration) {
		// The pool is sized once here from getPoolSize(), which sets how many slots process() and
		// processMessageWithSecurityEnabled() can fill with new instances.
		super(serviceName, configuration);

		// Set pool size
		processManagerPool = new ObjectPool<ServerProcessManager>(this.getPoolSize());
	}

	/**
	 * Handles an error raised while processing a message.
	 *
	 * @param ex
	 * @param manager
	 * @return the message to retry, or null when nothing has to be retried
	 */
	private ServiceMessage handleException(Exception ex, ServerProcessManager manager) {
		// Works in three stages: release the failed manager, decide from the exception kind
		// whether the message may be retried, then either hand the message back after a delay or
		// answer the client with a system error and dispose the message. Only a non-null return
		// means the caller should process the message again.
		ServiceMessage msg = null;
        int iPort = OpenHRServer.getConfiguration().getPort();
		String sDesignServerAddress = OpenHRServer.getConfiguration().getDesignServerAddress();
		String sTranscode = OpenHRServer.getConfiguration().getTransactionCode();
		String sClientName = null;
		if (manager != null) {
			msg = manager.getMessage();
			// When start() fails in process(), the message was already queued and the manager
			// holds none, so the first queued message is taken back to be retried or answered
			// here.
			if (ex instanceof InitializationException && msg == null) {
				// retrieve msg from queue
				msg = removeMessage();
			}
			// The failed manager is unlocked, removed from the pool and deactivated, so no later
			// search can pick it again.
			this.evictFromPool(manager);
			manager.setMessage(null);
			manager.desactivate("");
		}
		// Builds the log label as service:[address/port/transaction code--client], e.g. service
		// PAY on port 3000 with transaction code T1 gives PAY:[addr/3000/T1--cli]; without a
		// message the client part is left out.
		if (msg != null) {
			sClientName = this.getServiceName() + ":[" + sDesignServerAddress + "/" + iPort + "/" +
					      sTranscode + "--" + msg.getClientName() + "]";
		} else {
			sClientName = this.getServiceName() + ":[" + sDesignServerAddress + "/" + iPort +
					      "/" + sTranscode + "]";
		}

		// Initialization failures, reads from the client and writes to the process may be retried;
		// reads from the process, writes to the client and any other exception abort.
		boolean bAbort = true;
		if (ex instanceof InitializationException) {
			bAbort = false;
			logger.error("9008", new Object[] { sClientName + ex.getMessage() });
		} else if (ex instanceof ReadWriteException) {
			ReadWriteException rwEx = (ReadWriteException) ex;
			if (rwEx.isReadFromClient()) {
				bAbort = false;
				logger.error(rwEx.getMessageID(), new Object[] { sClientName + ex.getMessage() });
			} else if (rwEx.isReadFromProcess()) {
				bAbort = true;
				String sMessage = ex.getMessage();
				// Once the server is initialized, process-read errors whose text starts with 98
				// are logged only at debug level instead of as errors.
				if (OpenHRServer.isInitialized() && sMessage.startsWith("98")) {
					logger.debug("[" + rwEx.getMessageID() + "]" + sClientName + sMessage);
				} else {
					logger.error(rwEx.getMessageID(), new Object[] { sClientName + sMessage });
				}
			} else if (rwEx.isWriteToClient()) {
				bAbort = true;
				logger.error(rwEx.getMessageID(), new Object[] { sClientName + ex.getMessage() });
			} else if (rwEx.isWriteToProcess()) {
				bAbort = false;
				logger.error(rwEx.getMessageID(), new Object[] { sClientName + ex.getMessage() });
			}
		}

		// Without a message there is nothing to retry or answer, so only the manager cleanup above
		// takes effect.
		if (msg == null) {
			return null;
		}

		// Check for retry count
		if (!bAbort) {
			// Even a retryable error aborts once incRetryCount() returns more than
			// getMaxRetryCount(), or once the message has waited longer than getMsgWaitTimeOut().
			// With a maximum of 3, the call that returns 4 ends the retries.
			if (msg.incRetryCount() > this.getMaxRetryCount() || msg.getWaitDuration() > this.getMsgWaitTimeOut()) {
				bAbort = true;

			}
		}

		if (!bAbort) {
			try {
				// getDelayBeforeRetry() is in seconds, so a delay of 2 blocks the calling thread
				// for 2000 ms; any exception from sleep is ignored and the message is still
				// returned.
				Thread.sleep(this.getDelayBeforeRetry() * 1000);
			} catch (Exception exE) {
			}
			return msg;
		}

		// Send error to client
		String sFunc = null;
		String sSubFunc = null;
		String sMessage = null;
		boolean bSend = false;
		boolean bHandled = false;
		// The error text for the client joins the exception message, the message id and the client
		// label with slashes, e.g. text/9008/label for an initialization failure, sent with
		// function IN and sub-function IT.
		if (ex instanceof InitializationException) {
	        sFunc = "IN";
	        sSubFunc = "IT";
			sMessage = ex.getMessage() + "/9008/" + sClientName;
			bSend = true;
			bHandled = true;
			logger.fatal("9008", new Object[] { sClientName + ex.getMessage() });
		} else if (ex instanceof ReadWriteException) {
			ReadWriteException rwEx = (ReadWriteException) ex;
	        sFunc = rwEx.getFunction();
	        sSubFunc = rwEx.getSubFunction();
			sMessage = ex.getMessage() + "/" + rwEx.getMessageID() + "/" + sClientName;
			if (rwEx.isReadFromClient()) {
				bSend = true;
				bHandled = true;
				logger.fatal(rwEx.getMessageID(), new Object[] { sClientName + ex.getMessage() });
			} else if (rwEx.isReadFromProcess()) {
				bSend = true;
				bHandled = true;
			}
			else if (rwEx.isWriteToClient()) {
				bSend = true;
				bHandled = true;
			}
			else if (rwEx.isWriteToProcess()) {
				bSend = true;
				bHandled = true;
				logger.fatal(rwEx.getMessageID(), new Object[] { sClientName + ex.getMessage() });
			}
		}
		// Reached only by a ReadWriteException that sets none of the four direction flags: the
		// message is disposed and the client gets no reply.
		if (!bHandled) {
			msg.dispose();
			msg = null;
			bSend = false;
		}

		if (bSend) {
			// The message is disposed even if sending the error fails, and the method then returns
			// null so the caller moves on to the queue.
			try {
				DispatcherUtils.sendSystemError(msg.getWriter(), sFunc, sSubFunc, sMessage);
			} finally {
				msg.dispose();
				msg = null;
			}
		}
		return null;
	}

	/**
	 * Peek the first message in the message queue<br>
	 * This message is removed
	 * 
	 * @return
	 */
	public ServiceMessage removeMessage() {
		// Takes the head of the queue under the same monitor that addPendingMessage and stop use,
		// so messages leave in the order they were added; returns null when the queue is empty.
		ServiceMessage peekedMsg = null;
		synchronized (messages) {
			if (logger.isDebugEnabled()) {
				logger.debug("Queue contains " + messages.size()+ " message(s)");
			}
			if (!messages.isEmpty()) {
				peekedMsg = messages.removeFirst();
			}
		}
		if (logger.isDebugEnabled()) {
			if (peekedMsg != null) {
				logger.debug("Removed first message from queue <" + this.getServiceName() + "> with ID <" + peekedMsg.getRequestId() + ">");
			} else {
				logger.debug("Queue <" + this.getServiceName() + "> is empty. Can't get any message");
			}
		}
		return peekedMsg;
	}

	/**
	 * Loops while it holds a message. After a ReadWriteException or InitializationException it
	 * continues with the message handleException returns, or else with the next queued message, so
	 * failures keep draining the queue through this loop. It ends on a successful hand-off, when
	 * the pool is full, or when no message is left.
	 */
	@Override
	public void process(ServiceMessage msg) {
		ServerProcessManager psManager = null;
		while (msg != null) {
			psManager = null;
			try {
				if (logger.isDebugEnabled()) {
					logger.debug("Searching for an idle instance of service <" + this.getServiceName() + "> ...");
				}
				
				// Takes the first idle instance with its pool entry locked. An instance that fails
				// validate() is evicted and deactivated and the search repeats, so only a valid
				// idle instance or null leaves this loop.
				while (psManager == null) {
					// Case 1 : a free manager exists, pick it up
					psManager = processManagerPool.getFirstMatchWithLock(new IElementSelector() {
						public boolean selects(Object obj) {
							return ((ServerProcessManager) obj).isIdle();
						}
					});

					if (psManager == null) {
						break;
					}
					if (!psManager.validate()) {
						evictFromPool(psManager);
						psManager.desactivate("");
						psManager = null;
					}
				}
				if (psManager != null) {
					if (logger.isDebugEnabled()) {
						logger.debug("Found idle instance <" + psManager.getId() + ">");
					}
					// The message is set while the entry is still locked, and the lock is released
					// before activate() runs it.
					psManager.setMessage(msg);
					processManagerPool.unlock(psManager);
					psManager.activate();
					
					// An immediately usable instance also works through every queued message, one
					// at a time on this thread, and ends with no message attached.
					if (psManager.isImmediatelyUsable()) {
						// Process other requests
						while ((msg = this.removeMessage()) != null) {
							psManager.setMessage(msg);
							psManager.activate();
						}
						psManager.setMessage(null);
					}
					
					return;
				}
				if (logger.isDebugEnabled()) {
					logger.debug("Unable to find any idle instance in pool <" + this.getServiceName() + ">");
				}

				// Store message in queue.
				this.addPendingMessage(msg);
				msg = null;
				psManager = null;

				// Case 2 : no more free managers, but there is still free pool places, create a new instance
				int index = processManagerPool.getFreeSpaceWithLock();
				
				//		Case 3 : the pool is full, the message stays queued
				if (index < 0) {
					// A negative index means every slot is taken: the message stays in the queue
					// and the outer loop ends.
					if (logger.isInfoEnabled()) {
						logger.info("1076", new Object[] { this.getServiceName(), Integer.toString(this.getPoolSize()) });
					}
					if (logger.isDebugEnabled()) {
						logger.debug("Unable to start new instance of service <" + this.getServiceName() + ">, pool is exhausted (Pool size: {" + Integer.toString(this.getPoolSize()) + "})");
					}
					break;
				}

				// The new instance fills the slot index just returned by getFreeSpaceWithLock().
				psManager = new ServerProcessManager(this);
				processManagerPool.addElementInLockedIndex(index, psManager);

				if (logger.isDebugEnabled()) {
					logger.debug("Starting a new instance of service <" + psManager.getServiceName() + "> ...");
				}

				psManager.start();
				
				if (psManager.isImmediatelyUsable()) {
					// With an idle time-out below 1, e.g. 0, a freshly started immediately usable
					// instance is removed from the pool and deactivated with END right away,
					// without draining the queue.
					if (this.getIdleTimeOut() < 1) {
						processManagerPool.remove(psManager);
						psManager.setMessage(null);
						psManager.desactivate("END");
						if (logger.isDebugEnabled()) {
							logger.debug("END NEW CICS PROGRAM " + this.getServiceName());
						}
						break;
					}

					// Process other requests
					while ((msg = this.removeMessage()) != null) {
						psManager.setMessage(msg);
						psManager.activate();
					}
					
					psManager.setMessage(null);
					
					if (logger.isDebugEnabled()) {
						logger.debug("Loaded a new CICS instance of service <" + psManager.getServiceName() + ">");
					}
				} else if (logger.isDebugEnabled()) {
					logger.debug("Successfully started instance <" + psManager.getId() + ">");
				}
				return;
			} catch (ReadWriteException ioEx) {
				msg = handleException(ioEx, psManager);
			} catch (InitializationException initEx) {
				msg = handleException(initEx, psManager);
			}
			if (msg == null) {
				msg = removeMessage();
			}
		}
	}

	@Override
	public void processMessageWithSecurityEnabled(ServiceMessage msg) {
		// Unlike process(), this tries to start a new instance first and reuses an idle one only
		// when the pool is full. A message that handleException gives back is tried again here.
		ServerProcessManager psManager = null;

		try {
			if (logger.isDebugEnabled()) {
				logger.debug("Received a new security-enabled message in queue <" + this.getServiceName() + ">");
			}
			// A slot index of 0 or more means a new instance is created and the message is set on
			// it before startWithSecurityCheck(), whereas process() queues the message first.
			int index = processManagerPool.getFreeSpaceWithLock();

			if (index >= 0) {
				psManager = new ServerProcessManager(this);
				processManagerPool.addElementInLockedIndex(index, psManager);

				psManager.setMessage(msg);
				psManager.startWithSecurityCheck();
				if (psManager.isImmediatelyUsable()) {
					if (this.getIdleTimeOut() < 1) {
						processManagerPool.remove(psManager);
						psManager.setMessage(null);
						psManager.desactivate("END");
						if (logger.isDebugEnabled()) {
							logger.debug("END NEW CICS PROGRAM of the Service " + this.getServiceName());
						}
					} else {
						while ((msg = this.removeMessage()) != null) {
							psManager.setMessage(msg);
							psManager.activate();
						}
						psManager.setMessage(null);
						if (logger.isDebugEnabled()) {
							logger.debug("Loaded a new CICS instance of service <" + this.getServiceName() + ">");
						}
					}
				} else if (logger.isDebugEnabled()) {
					logger.debug("Loaded a new instance of service <" + this.getServiceName() + ">");
				}
			} else {
				if (logger.isDebugEnabled()) {
					logger.debug("Searching for an idle security-enabled instance of service <" + this.getServiceName() + ">");
				}
				// This branch is reached only when every slot is taken; the idle instance found
				// gets the message and then drains the queue as in process().
				psManager = processManagerPool.getFirstMatchWithLock(new IElementSelector() {
					public boolean selects(Object obj) {
						return ((ServerProcessManager) obj).isIdle();
					}
				});

				if (psManager != null) {
					if (logger.isDebugEnabled()) {
						logger.debug("Found idle instance <" + psManager.getId() + ">");
					}
					psManager.setMessage(msg);
					processManagerPool.unlock(psManager);
					psManager.activate();
					if (psManager.isImmediatelyUsable()) {
						// Process other requests
						while ((msg = this.removeMessage()) != null) {
							psManager.setMessage(msg);
							psManager.activate();
						}
						psManager.setMessage(null);
					}
					return;
				}
				// Store message in queue.
				if (logger.isInfoEnabled()) {
					logger.info("1076", new Object[] { this.getServiceName(), Integer.toString(this.getPoolSize()) });
				}
				if (logger.isErrorEnabled()) {
					logger.error("5000", new Object[] { this.getServiceName(), Integer.toString(this.getPoolSize()) });
				}
				// With the pool full and no idle instance, the message is queued after logging
				// 1076 and error 5000.
				this.addPendingMessage(msg);
			}
		} catch (InitializationException initEx) {
			msg = handleException(initEx, psManager);
			// A message handed back for retry re-enters this method recursively. Each retry first
			// sleeps and raises the retry count in handleException, so the depth stays bounded by
			// the retry limit or the wait time-out.
			if (msg != null) processMessageWithSecurityEnabled(msg);
		} catch (ReadWriteException ioEx) {
			msg = handleException(ioEx, psManager);
			if (msg != null) processMessageWithSecurityEnabled(msg);
		}
	}

	/**
	 * find the process manager in the pool with the given uniqueId.
	 * 
	 * @param uniqueId
	 *
	 * @return
	 */
	public ServerProcessManager getProcessManagerByUniqueId(int uniqueId) {
		// Does a linear scan over all slots without taking pool locks. Empty slots are skipped,
		// and the first manager whose getProcessUnid() equals uniqueId is returned, or null if
		// none matches.
		ServerProcessManager result = null;
		for (int i = 0; i < processManagerPool.getSize(); i++) {
			Object element = processManagerPool.getElementAtWithoutLock(i);
			if (element != null && element instanceof ServerProcessManager) {
				ServerProcessManager psManager = (ServerProcessManager) element;
				if (psManager.getProcessUnid() == uniqueId) {
					result = psManager;
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Makes two passes, each removing one match at a time until none remain: first every manager
	 * whose getTimeOut() is below value, then every idle manager that fails validate(). A busy
	 * manager is never evicted by the second pass.
	 */
	@Override
	public void checkTimeOut(final long value) {
		ServerProcessManager psManager = null;
		while ((psManager = processManagerPool.removeFirstMatch(new IElementSelector() {
			public boolean selects(Object obj) {
				return ((ServerProcessManager) obj).getTimeOut() < value;
			}
		})) != null) {
			// An expired idle instance is shut down quietly with info 1078; a busy one is aborted
			// with a 9002 reason because its work did not finish in time.
			if (psManager.isIdle()) {
				psManager.desactivate();
				if (logger.isInfoEnabled()) {
					logger.info("1078", new Object[] { psManager.getServiceName() });
				}
			} else {
				psManager.desactivate("[9002] Service <" + this.getServiceName() + "> aborted because it didn't complete work in due time");
				logger.error("9002", new Object[]{Integer.toString(psManager.getProcessUnid()), psManager.getServiceName()});
			}
		}
		while ((psManager = processManagerPool.removeFirstMatch(new IElementSelector() {
				public boolean selects(Object obj) {
					if (((ServerProcessManager) obj).isIdle()) {
						return !((ServerProcessManager) obj).validate();
					} else {
						return false;
					}
				}
		})) != null) {
			psManager.desactivate("[9003] Invalid instance of service <" + psManager.getServiceName() + "> was evicted from pool");
			logger.fatal("9003", new Object[]{psManager.toString()});
		}
	}

	/**
	 * Evict given instance of service from pool
	 * 
	 * @param evictedElement
	 */
	public void evictFromPool(ServerProcessManager evictedElement) {
		// Does nothing for null; otherwise it releases the element's pool lock and removes it, but
		// does not deactivate it, so every caller deactivates separately.
		if (evictedElement != null) {
			processManagerPool.unlock(evictedElement);
			processManagerPool.remove(evictedElement);
		}
	}

	/**
	 * @param msg
	 */
	private void addPendingMessage(ServiceMessage msg) {
		// Appends at the tail so removeMessage() serves queued messages first in, first out;
		// taskCount is incremented once per queued message.
		synchronized (messages) {
			messages.addLast(msg);
		}
		taskCount.incrementAndGet();

		if (logger.isDebugEnabled()) {
			logger.debug("Added message with ID <" + msg.getRequestId() + ">");
		}
		if (logger.isInfoEnabled()) {
			logger.info("1077", new Object[] { this.getServiceName() });
		}
	}

	/**
	 * stop
	 * 
	 * @throws Exception
	 */
	@Override
	public synchronized void stop() throws Exception {
		// Disposes every queued message without answering its client, then deactivates each pool
		// instance with a server-stopped reason and evicts it.
		final String prefix = "Service <" + this.getServiceName() + "> - ";
		
		if (!messages.isEmpty()) {
			if (logger.isDebugEnabled()) {
				logger.debug(prefix + "Flushing " + Integer.toString(messages.size()) + " pending message(s) ...");
			}
			synchronized (messages) {
				Iterator<ServiceMessage> iter = messages.iterator();
				while (iter.hasNext()) {
					ServiceMessage msg = iter.next();
					msg.dispose();
					iter.remove();
				}
			}
		} else {
			if (logger.isDebugEnabled()) {
				logger.debug(prefix + "No pending message");
			}
		}
		
		if (logger.isDebugEnabled()) {
			logger.debug(prefix + "Stopping server processes ...");
		}
		
		Iterator<ServerProcessManager> iter = processManagerPool.getElements().iterator();
		while (iter.hasNext()) {
			ServerProcessManager pm = iter.next();
			if (pm != null) {
				pm.desactivate("OpenHR server stopped");
				evictFromPool(pm);
			}
		}
		
		if (logger.isDebugEnabled()) {
			logger.debug(prefix + "Server processes successfully stopped");
		}
	}
}
