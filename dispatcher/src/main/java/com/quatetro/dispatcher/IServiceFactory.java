package com.quatetro.dispatcher;

import org.apache.commons.configuration.Configuration;

/**
 * The service factory manages services. It also knows what can handle the various messages
 *
 */
public interface IServiceFactory extends IStoppable {
    /**
     * Checks if this factory can handle the given message.
     *
     * @param message  the received user message
     * @return true if this factory can handle the given message
     */
    boolean canHandle(ServiceMessage message);

    /**
     * Returns a new instance of service.
     *
     * @param serviceName       the name of the service to create
     * @param configuration     the commons configuration which may contain the configuration
     *                          that is required by the services
     * @return a new instance of service.
     */
    IDispatcherService createService(String serviceName, Configuration configuration);

    /**
     * Returns a description of this service factory
     *
     * @return a description of this service factory
     */
    String getDescription();
}
