package com.quatetro.openhr.service;

/**
 * A service hosted by the dispatcher and called by clients through <code>*CALLSRV</code>: a
 * bean of the service bean factory, named after the service.
 */
public interface IService {

	/**
	 * Runs one procedure of this service.
	 *
	 * @throws ServiceException sent back to the client instead of a response
	 */
	IServiceResponse perform(String procedureName, IServiceRequest request) throws ServiceException;
}
