package com.quatetro.dispatcher.service.event;

/**
 * Represents the public accessor associated to events
 * 
 */
public interface IEventService {

	/**
	 * Creates a new event
	 * 
	 * @param event The event to create
	 * @return the new event ID
	 * @throws EventException if an error occurred
	 * @throws IllegalArgumentException if the event is null
	 */
	public long create(Event event) throws EventException;
	
}
