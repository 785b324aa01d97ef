/*
 * Routes each service message to a dispatcher service found by name, and creates and caches the
 * service on first use. Lookup scans the cached services. On a miss, the factories are asked in
 * order, remote before local, and the first that accepts creates the service, which is then
 * cached. dispatch calls process or the security-enabled variant, depending on whether the
 * message's security was already checked. checkTimeOut and stop walk the cached services, and stop
 * first stops each factory.
 */
package com.quatetro.dispatcher;

import com.quatetro.dispatcher.exception.InitializationException;
import com.quatetro.dispatcher.service.ContextAwareService;
import com.quatetro.dispatcher.utils.DispatcherUtils;
import com.quatetro.logging.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.configuration.Configuration;

public class MessageDispatcher implements IStoppable, IServiceLocator {
    private static final Log logger = OPHRSLogger.main;

    private final Configuration commonsConfiguration;
    private final List<IServiceFactory> serviceFactories;
    /**
     * Cache of created services searched by name; lookup and checkTimeOut iterate copies of it, so
     * adds from getService don't disturb their loops.
     */
    private final List<IDispatcherService> services = Collections.synchronizedList(new ArrayList<IDispatcherService>(8));
    private RemoteServiceFactory remoteServiceFactory;

    /**
     * Synchronized so two threads missing the same name can't both create and cache a service for
     * it.
     */
    private synchronized IDispatcherService getService(final ServiceMessage message) {
        if (logger.isDebugEnabled()) {
            logger.debug("Looking up service <" + message.getServiceName() + "> ...");
        }

        IDispatcherService service = null;

        service = lookup(message.getServiceName());

        if (service == null) {
            if (logger.isDebugEnabled()) {
                logger.debug("Unable to find service <" + message.getServiceName() + ">. Creating a new instance ...");
            }

            for (final IServiceFactory serviceFactory : serviceFactories) {
                if (serviceFactory.canHandle(message)) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Service <" + serviceFactory.getDescription() + "> can process this message. Creating a new instance ...");
                    }

                    // The factory receives the raw, untrimmed service name and the shared commons
                    // configuration.
                    service = serviceFactory.createService(message.getServiceName(), commonsConfiguration);

                    // Services that need the server context get it before they are cached and
                    // used.
                    if (service instanceof ContextAwareService) {
                        ((ContextAwareService) service).setContext(OpenHRServer.getContext());
                    }

                    if (logger.isDebugEnabled()) {
                        logger.debug("Created an instance of <" + service.getClass().getName() + "> to handle service <" + message.getServiceName() + ">");
                    }

                    services.add(service);

                    // Stops at the first factory that accepts, so later factories are never asked
                    // about this message.
                    break;
                } else if ((service == null) && logger.isDebugEnabled()) {
                    logger.debug("Unable to handle service <" + message.getServiceName() + ">");
                }
            }
        } else {
            if (logger.isDebugEnabled()) {
                logger.debug("Found service <" + message.getServiceName() + ">");
            }
        }

        return service;
    }

    public MessageDispatcher(final Configuration configuration) throws InitializationException {
        commonsConfiguration = configuration;

        if (logger.isDebugEnabled()) {
            logger.debug("Initializing MessageDispatcher ...");
        }

        // Sized for the two factories registered below.
        final List<IServiceFactory> list = new ArrayList<IServiceFactory>(2);

        // Create the remote service factory
        remoteServiceFactory = new RemoteServiceFactory(this);
        // Added first, so getService consults the remote factory before the local one.
        list.add(remoteServiceFactory);
        if (logger.isInfoEnabled()) {
            logger.info("1051", new Object[]{"RemoteService"});
        }

        // Register local services
        list.add(new LocalServiceFactory());
        if (logger.isInfoEnabled()) {
            logger.info("1051", new Object[]{"LocalService"});
        }

        // Frozen, so the factory order can't change after construction.
        serviceFactories = Collections.unmodifiableList(list);

        if (logger.isInfoEnabled()) {
            logger.info("1050", new Object[0]);
        }
    }

    public void dispatch(final ServiceMessage message) throws IOException {
        final IDispatcherService service = getService(message);
        if (service != null) {
            // Messages already marked checked, such as dispatcher-specific ones, go straight to
            // process; the others go through the service's security-enabled path.
            if (message.isSecurityChecked()) {
                service.process(message);
            } else {
                service.processMessageWithSecurityEnabled(message);
            }
        } else {
            // For an unknown service, an error reply is written to the client and an IOException
            // is raised, so the caller sees the failure too.
            logger.error("4000", new Object[]{message.getHeader()});
            final String text = "Error 4000 (Unknown Service): " + message.getServiceName() + " !";
            DispatcherUtils.sendSystemError(message.getWriter(), "IN", "IT", text);
            throw new IOException(text);
        }
    }

    public void checkTimeOut() {
        // Iterates a snapshot, and each service is passed the current time read just before its
        // own call.
        final List<IDispatcherService> list = new ArrayList<IDispatcherService>(services);
        for (final IDispatcherService service : list) {
            service.checkTimeOut(System.currentTimeMillis());
        }
    }

    /**
     * Factories are stopped before services; an exception from any stop call propagates and skips
     * the remaining stop calls.
     */
    public synchronized void stop() throws Exception {
        {
            for (final IServiceFactory serviceFactory : serviceFactories) {
                serviceFactory.stop();
            }
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Stopping services ...");
        }
        for (final IDispatcherService service : services) {
            service.stop();
        }
        if (logger.isDebugEnabled()) {
            logger.debug("Services successfully stopped");
        }
    }

    /**
     * Linear scan over a snapshot that returns the first service whose name equals the given one
     * exactly, so case and padding matter; returns null if none matches.
     */
    public IDispatcherService lookup(final String serviceName) {
        IDispatcherService service = null;
        for (final IDispatcherService curService : new ArrayList<IDispatcherService>(services)) {
            if (curService.getServiceName().equals(serviceName)) {
                service = curService;
                break;
            }
        }

        return service;
    }

    /**
     * Read-only view backed by the live list, so it reflects services added later.
     */
    public List<IDispatcherService> getServices() {
        return Collections.unmodifiableList(services);
    }

    public RemoteServiceFactory getRemoteServiceFactory() {
        return remoteServiceFactory;
    }
}
