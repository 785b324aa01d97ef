package com.quatetro.dispatcher;

import com.quatetro.dispatcher.service.QueueingService;
import com.quatetro.logging.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.Validate;
import org.apache.commons.pool.PoolableObjectFactory;

/**
 * Factory class that creates and manages the ServerProcessManager pool
 * 
 */
public class ServerProcessManagerFactory implements PoolableObjectFactory {
	private static Log logger = OPHRSLogger.main;

	/** Service associated to this factory */
	private final QueueingService queueingService;

	/** Created ServerProcessManager that are stored so as keep in track who was created */
	private List<ServerProcessManager> managers = Collections.synchronizedList(new ArrayList<ServerProcessManager>());

	public ServerProcessManagerFactory(QueueingService queueingService) {
		Validate.isTrue(queueingService != null, "The given service is null");
		this.queueingService = queueingService;
	}

	/**
	 * Initialize an instance to be returned by the pool.
	 * 
	 * @param object
	 *            the instance to be activated
	 * @throws Exception
	 *             if there is an error activating the instance This will result in the activation
	 *             failing and the exception being thrown to the caller of the pool borrowObject()
	 *             method
	 */
	public void activateObject(Object object) throws Exception {
		// Activation and passivation only log; a manager's state is driven by activate() and
		// release() instead.
		Validate.isTrue(object != null, "The given object is null");
		if (logger.isDebugEnabled()) {
			logger.debug("Activating ServerProcessManager " + object + " ...");
		}
	}

	/**
	 * Destroys an instance no longer needed by the pool.
	 * 
	 * @param object
	 *            the instance to be destroyed
	 * @throws Exception
	 *             should be avoided as it will be swallowed by the pool implementation.
	 */
	public void destroyObject(Object object) throws Exception {
		Validate.isTrue(object != null, "The given object is null");
		if (logger.isDebugEnabled()) {
			logger.debug("Destroying ServerProcessManager " + object + " ...");
		}

		// The manager is forgotten before its process is stopped, so getManager never returns a
		// stopped manager, even when stop fails.
		this.managers.remove(object);
		((ServerProcessManager) object).stop();
	}

	/**
	 * Create an instance that can be returned by the pool.
	 * 
	 * @return an instance that can be returned by the pool
	 * @throws Exception
	 *             if there is a problem creating a new instance, this will be propagated to the code
	 *             requesting an object.
	 */
	public Object makeObject() throws Exception {
		if (logger.isDebugEnabled()) {
			logger.debug("Creating a new ServerProcessManager ...");
		}

		ServerProcessManager manager = new ServerProcessManager(this.queueingService);
		// Registered before start(). start() can block until the process calls back, and
		// getManager must already find this manager by its unid during that wait.
		this.managers.add(manager);
		try {
			manager.start();
		} catch (Exception e) {
			this.managers.remove(manager);
			throw e;
		}
		return manager;
	}

	/**
	 * Uninitialize an instance to be returned to the idle object pool.
	 * 
	 * @param object
	 *            the instance to be passivated
	 * @throws Exception
	 *             if there is an error passivating the instance This exception will be swallowed
	 *             by the pool. It must not be thrown to the caller.
	 */
	public void passivateObject(Object object) throws Exception {
		Validate.isTrue(object != null, "The given object is null");
		if (logger.isDebugEnabled()) {
			logger.debug("Passivating ServerProcessManager " + object + " ...");
		}
	}

	/**
	 * @return TRUE if the ServerProcessManager is valid. A invalid service process won't be returned
	 *         by the pool to the caller
	 */
	public boolean validateObject(Object object) {
		Validate.isTrue(object != null, "The given object is null");
		if (logger.isDebugEnabled()) {
			logger.debug("Validating ServerProcessManager " + object + " ...");
		}
		// A manager whose process fails validation is not handed out by the pool.
		return ((ServerProcessManager) object).validate();
	}

	/**
	 * @return the ServerProcessManager created by the current factory that has the given unique
	 *         identifier
	 */
	public ServerProcessManager getManager(int uniqueId) {
		// Iterating a synchronized list needs the list's lock; copying it first avoids holding
		// that lock during the search.
		List<ServerProcessManager> list = new ArrayList<ServerProcessManager>(this.managers);

		for (Iterator<ServerProcessManager> iterator = list.iterator(); iterator.hasNext();) {
			ServerProcessManager manager = iterator.next();
			// The first match wins. Ids repeat after 9999 creations, so only one of two managers
			// sharing an id is returned.
			if (manager.getProcessUnid() == uniqueId) {
				return manager;
			}
		}

		// not found
		return null;
	}
}
