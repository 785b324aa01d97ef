package com.quatetro.openhr.service;

/**
 * Failure of a hosted service call; sent back, serialized, to the client.
 */
public class ServiceException extends Exception {

	private static final long serialVersionUID = 1L;

	public ServiceException(String message) {
		super(message);
	}
}
