package com.quatetro.dispatcher.service.login.uid;

/**
 * Creates the identifiers of the virtual sessions opened by the login service. The implementation
 * is the bean "virtual.session.id.generator" of the security bean factory.
 */
public interface IVirtualSessionIdGenerator {

	/**
	 * @return a new, unpredictable virtual session id of at most 64 characters
	 */
	String createVirtualSessionId();
}
