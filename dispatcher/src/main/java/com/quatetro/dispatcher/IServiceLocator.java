package com.quatetro.dispatcher;

/**
 * Lookup only. A missing service yields null and is never created here.
 */
public interface IServiceLocator {
    /**
     * Returns a service identified by the given <code>serviceName</code>
     *
     * @param serviceName the name of the searched service
     * @return the service identified by the given <code>serviceName</code>, null if the service is not found
     */
    IDispatcherService lookup(String serviceName);
}
