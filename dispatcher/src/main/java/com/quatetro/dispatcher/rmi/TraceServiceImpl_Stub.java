/*
 * Client-side proxy for the trace service: the static block looks up the three interface methods
 * once by reflection, and each method sends its Method object through the remote reference and
 * unboxes the returned object into a boolean.
 */
package com.quatetro.dispatcher.rmi;

import java.lang.reflect.Method;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.UnexpectedException;
import java.rmi.server.RemoteRef;
import java.rmi.server.RemoteStub;

/**
 * Stub to access a TraceServiceImpl via RMI wire.
 * 
 */
public final class TraceServiceImpl_Stub extends RemoteStub implements ITraceService, Remote {
	private static final long serialVersionUID = 2L;

	/**
	 * These Method handles are shared by all stub instances and are set only by the static block.
	 */
	private static Method $method_disable_0;
	private static Method $method_enable_1;
	private static Method $method_isEnabled_2;
	/**
	 * Cached interface class: the first lookup loads it, and the next two reuse it through the
	 * null check.
	 */
	static Class $class_ITraceService;

	static {
		try {
			$method_disable_0 = ($class_ITraceService != null ? $class_ITraceService : ($class_ITraceService = $load_class("com.quatetro.dispatcher.rmi.ITraceService"))).getMethod("disable");
			$method_enable_1 = ($class_ITraceService != null ? $class_ITraceService : ($class_ITraceService = $load_class("com.quatetro.dispatcher.rmi.ITraceService"))).getMethod("enable");
			$method_isEnabled_2 = ($class_ITraceService != null ? $class_ITraceService : ($class_ITraceService = $load_class("com.quatetro.dispatcher.rmi.ITraceService"))).getMethod("isEnabled");
		} catch (NoSuchMethodException e) {
			// If any of the three names is missing from the interface, class initialization
			// aborts, so no stub of this class can be built.
			throw new NoSuchMethodError("stub class initialization failed");
		}
	}

	public TraceServiceImpl_Stub(RemoteRef ref) {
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
	public boolean disable() throws RemoteException {
		try {
			Object obj = ref.invoke(this, $method_disable_0, null, 140562069480684233L);
			// The remote result arrives as an Object, so it is cast to Boolean and unboxed.
			return ((Boolean) obj).booleanValue();
		} catch (RuntimeException e) {
			throw e;
		} catch (RemoteException e) {
			throw e;
		} catch (Exception e) {
			// Runtime and remote exceptions are rethrown as they are; other checked exceptions are
			// wrapped in UnexpectedException because the interface declares only RemoteException.
			throw new UnexpectedException("undeclared checked exception", e);
		}
	}

	@Override
	public boolean enable() throws RemoteException {
		try {
			Object obj = ref.invoke(this, $method_enable_1, null, 7285790793433317552L);
			return ((Boolean) obj).booleanValue();
		} catch (RuntimeException e) {
			throw e;
		} catch (RemoteException e) {
			throw e;
		} catch (Exception e) {
			throw new UnexpectedException("undeclared checked exception", e);
		}
	}

	@Override
	public boolean isEnabled() throws RemoteException {
		try {
			Object obj = ref.invoke(this, $method_isEnabled_2, null, 2149366798248456458L);
			return ((Boolean) obj).booleanValue();
		} catch (RuntimeException e) {
			throw e;
		} catch (RemoteException e) {
			throw e;
		} catch (Exception e) {
			throw new UnexpectedException("undeclared checked exception", e);
		}
	}
}
