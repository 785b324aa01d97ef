package com.quatetro.dispatcher;

import com.quatetro.openhr.topology.ISystemTopologyProvider;

import org.apache.commons.configuration.Configuration;

/**
 * Gives the running server's function type, function name, node name, shared configuration and
 * topology provider.
 */
public interface IOpenHRServer {
    String getFunctionType();

    String getFunctionName();

    String getNodeName();

    /**
     * Returns the global commons configuration
     *
     * @return the global commons configuration
     */
    Configuration getCommonsConfiguration();

    /**
     * Returns the system topology provider
     * @return the system topology provider
     */
    ISystemTopologyProvider getSystemTopologyProvider();
}
