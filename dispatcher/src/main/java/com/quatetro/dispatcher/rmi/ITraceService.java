package com.quatetro.dispatcher.rmi;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * This interface defines operations to control the server and its traces feature<br/>
 * <ul>
 * <li>Enable or disable the traces</li>
 * <li>Test whether the traces are enabled</li>
 * </ul>
 * 
 */
public interface ITraceService extends Remote {

	/**
	 * Disables traces
	 * 
	 * @return
	 * @throws RemoteException
	 */
	public boolean disable() throws RemoteException;

	/**
	 * Enables traces
	 * 
	 * @return
	 * @throws RemoteException
	 */
	public boolean enable() throws RemoteException;

	/**
	 * Determine whether traces are enabled or not
	 * 
	 * @return
	 * @throws RemoteException
	 */
	public boolean isEnabled() throws RemoteException;

}
