/*
 * Factory for services handled by the dispatcher itself. It accepts messages whose trimmed service
 * name is one of a fixed set of star-prefixed names, and builds a LocalService from the service
 * name, ignoring the configuration.
 */
package com.quatetro.dispatcher;

import com.quatetro.dispatcher.service.LocalService;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.lang.StringUtils;

public class LocalServiceFactory implements IServiceFactory {
    public boolean canHandle(final ServiceMessage message) {
        // Trimming lets padded names still match; a null service name trims to null and so matches
        // none of the names.
        final String name = StringUtils.trim(message.getServiceName());
        return
            "*VERSION".equals(name) ||
            "*FIXBHR".equals(name) || "*FIXMON".equals(name) ||
            "*STATE".equals(name) ||
            "**LOGIN".equals(name) || "**LOGOUT".equals(name) ||
            "*GETBLOB".equals(name) ||
            "*CALLSRV".equals(name) ||
            "*SRVSEC".equals(name) ||
            "*ARCHIV".equals(name) ||
            "*EXECRQ".equals(name) ||
            "*TRACE".equals(name) ||
            "*PING".equals(name) ||
            "*CMPCFG".equals(name) ||
            "*PROTOVS".equals(name);
    }

    public IDispatcherService createService(final String serviceName, final Configuration configuration) {
        return new LocalService(serviceName);
    }

    public String getDescription() {
        return "LocalServiceFactory";
    }

    /**
     * Holds no state, so stopping has nothing to release.
     */
    public void stop() throws Exception {
    }
}
