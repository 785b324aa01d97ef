package com.quatetro.dispatcher.service.event.impl;

import com.quatetro.dispatcher.ServerContext;
import com.quatetro.dispatcher.message.HRMsgCreateEvent;
import com.quatetro.dispatcher.message.HRResultCreateEvent;
import com.quatetro.dispatcher.service.event.Event;
import com.quatetro.dispatcher.service.event.EventException;
import com.quatetro.dispatcher.service.event.IEventService;

import java.io.IOException;

import org.apache.commons.lang.Validate;

/**
 * Default implementation of the {@link IEventService} interface.
 * 
 */
public class EventServiceImpl implements IEventService {

	/**
	 * The server context. It is used to send the message
	 * that creates an event
	 */
	private final ServerContext serverContext;
	
	/**
	 * Creates a new instance of the class {@link EventServiceImpl}
	 * 
	 * @param serverContext the context to set
	 */
	public EventServiceImpl(ServerContext serverContext) {
		// Fails at construction, so create never meets a null context.
		Validate.isTrue(serverContext != null, "The given server context is null");
		this.serverContext = serverContext;
	}
	
	/* (non-Javadoc)
	 * @see com.quatetro.dispatcher.service.event.IEventService#create(com.quatetro.dispatcher.service.event.Event)
	 */
	public long create(Event event) throws EventException {
		// A null event raises IllegalArgumentException, as the interface declares.
		Validate.isTrue(event != null, "The given event is null");
		
	    HRMsgCreateEvent request = new HRMsgCreateEvent();
	    request.setEvent(event);
	    try {
	    	HRResultCreateEvent response = (HRResultCreateEvent)serverContext.sendMessage(request);
	    	// An unsuccessful response falls through to the generic exception below. An ID is
	    	// returned only on success.
	    	if (response.isSuccess()) {
	    		return response.getEventId();
	    	}
	    }
	    catch(IOException e) {
	    	// The I/O cause is kept on the thrown exception.
	    	throw new EventException("I/O error when creating event", e);
	    }
	    
	    throw new EventException("Unable to create event");
	}

}
