/*
 * Exposes server shutdown as a remote stop operation, which forwards straight to shutdown on the
 * server given at construction.
 */
package com.quatetro.dispatcher.rmi;

import com.quatetro.dispatcher.OpenHRServer;

import java.rmi.RemoteException;
import java.rmi.server.RemoteObject;

import org.apache.commons.lang.Validate;

/**
 * Default implementation of the stop service
 * 
 */
public class StopServiceImpl extends RemoteObject implements IStopService {

	private static final long serialVersionUID = -8493883869217730309L;

	private final OpenHRServer server;

	public StopServiceImpl(OpenHRServer server) {
		// A null server is rejected here, so stop never meets a null reference.
		Validate.isTrue(server != null, "The given server is null");
		this.server = server;
	}

	@Override
	public void stop() throws RemoteException {
		this.server.shutdown();

	}

}
