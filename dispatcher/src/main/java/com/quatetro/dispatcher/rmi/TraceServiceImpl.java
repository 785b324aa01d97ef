/*
 * Exposes trace control remotely: disable, enable and isEnabled each forward to the matching trace
 * method of the server given at construction and return its boolean result unchanged.
 */
package com.quatetro.dispatcher.rmi;

import com.quatetro.dispatcher.OpenHRServer;

import java.rmi.RemoteException;
import java.rmi.server.RemoteObject;

import org.apache.commons.lang.Validate;

/**
 * Default implementation of the Trace service
 * 
 */
public class TraceServiceImpl extends RemoteObject implements ITraceService {

    private static final long serialVersionUID = -3213956139852901342L;

    private final OpenHRServer server;

    public TraceServiceImpl(OpenHRServer server) {
        // Validate throws IllegalArgumentException for a null server, so later calls never
        // dereference null.
        Validate.isTrue(server != null, "The given server is null");
        this.server = server;
    }

    @Override
    public boolean disable() throws RemoteException {
        return this.server.disableTraces();
    }

    @Override
    public boolean enable() throws RemoteException {
        return this.server.enableTraces();
    }

    @Override
    public boolean isEnabled() throws RemoteException {
        return this.server.isTraceEnabled();
    }

}
