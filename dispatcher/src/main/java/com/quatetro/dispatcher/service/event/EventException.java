package com.quatetro.dispatcher.service.event;

/**
 * Checked exception raised by the event service when an event cannot be created.
 */
public class EventException extends Exception {

	private static final long serialVersionUID = 2683519062339958247L;

	public EventException(String message) {
		super(message);
	}

	public EventException(String message, Throwable cause) {
		super(message, cause);
	}
}
