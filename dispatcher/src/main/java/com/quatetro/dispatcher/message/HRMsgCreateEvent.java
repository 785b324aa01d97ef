/*
 * Serializes one Event into an event-creation message. It writes a header without instance, then
 * the event's fields in a fixed order and width, ending with two variable-length texts. setEvent
 * must be called before doWrite.
 */
package com.quatetro.dispatcher.message;

import com.quatetro.dispatcher.service.event.Event;
import com.quatetro.openhr.msg.MessageDescription;

import java.io.IOException;

public class HRMsgCreateEvent extends HRMessage {
  
  private Event event; 

  protected HRResult doCreateResult() {
    return new HRResultCreateEvent();
  }
    
  public void doWrite() throws IOException {
    addHeaderWithoutInstance(MessageDescription.S_EVENT_CREATE.getCode());

    // The missing-event check runs after the header has already been added.
    if(event == null) throw new IllegalStateException("The event hasn't been set");
    
    addString(event.getSource(), 12);
    addString(event.getCategory(), 12);
    addString(event.getMachine(), 40);
    addTSAsLong(event.getTimestamp());    
    
    // The level is the only event field checked for null. Its id is written as a single character.
    if(event.getLevel() == null) throw new IllegalStateException("The event's level hasn't been set");
    addChar(event.getLevel().getId());
    // The client ID is written as an unsigned number of width 9.
    addULong(event.getClientId(), 9);
    addString(event.getUserId(), 25);
    addString(event.getShortDescription(), 55);
    addString(event.getFileName(), 254);
    // The long description and the additional data are written with addVarStr and a width of 4,
    // the same form the SQL extract message uses for text up to 9999 characters.
    addVarStr (event.getLongDescription(), 4);
    addVarStr (event.getAdditional(), 4);
  }
  
  public String getMessageCode() {
    return MessageDescription.S_EVENT_CREATE.getCode();
  }
  
  public Event getEvent() {
    return event;
  }
  
  public void setEvent(Event event) { 
    this.event = event; 
  }
}
