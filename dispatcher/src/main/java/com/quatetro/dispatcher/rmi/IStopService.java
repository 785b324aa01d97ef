package com.quatetro.dispatcher.rmi;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * This interface defines operation to stop the server
 * 
 */
public interface IStopService extends Remote {

	/**
	 * Stop the server.
	 * 
	 * @throws RemoteException
	 */
	public void stop() throws RemoteException;

}
