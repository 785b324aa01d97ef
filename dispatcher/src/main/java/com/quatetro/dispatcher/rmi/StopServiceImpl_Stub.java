/*
 * Client-side proxy for the stop service: the static block resolves the interface's stop method
 * once by reflection, and stop hands that Method to the remote reference for invocation.
 */
package com.quatetro.dispatcher.rmi;

import java.lang.reflect.Method;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.UnexpectedException;
import java.rmi.server.RemoteRef;
import java.rmi.server.RemoteStub;

/**
 * Stub to access a StopServiceImpl via RMI wire.
 * 
 */
public final class StopServiceImpl_Stub extends RemoteStub implements IStopService, Remote {
	private static final long serialVersionUID = 2L;
	private static Method $method_stop_0;
	static Class $class_IStopService;

	static {
		try {
			// The interface class is loaded on first use and cached in the field; if stop is
			// absent, class initialization fails with NoSuchMethodError.
			$method_stop_0 = ($class_IStopService != null ? $class_IStopService
					: ($class_IStopService = $load_class("com.quatetro.dispatcher.rmi.IStopService")))
					.getMethod("stop");
		} catch (NoSuchMethodException e) {
			throw new NoSuchMethodError("stub class initialization failed");
		}
	}

	public StopServiceImpl_Stub(RemoteRef ref) {
		super(ref);
	}

	static java.lang.Class $load_class(String s) {
		try {
			return Class.forName(s);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	@Override
	public void stop() throws RemoteException {
		try {
			// Stop takes no arguments, so the argument array passed to invoke is null.
			ref.invoke(this, $method_stop_0, null, -2856118408655404442L);
		} catch (RuntimeException e) {
			throw e;
		} catch (RemoteException e) {
			throw e;
		} catch (Exception e) {
			// Runtime and remote exceptions pass through unchanged; any other checked exception is
			// wrapped, since stop declares only RemoteException.
			throw new UnexpectedException("undeclared checked exception", e);
		}
	}
}
