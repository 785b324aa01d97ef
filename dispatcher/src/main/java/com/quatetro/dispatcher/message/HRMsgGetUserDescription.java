/*
 * Asks for the description of the user behind a virtual session. The message is a header without
 * instance followed by the session ID in a 64-wide field.
 */
package com.quatetro.dispatcher.message;

import com.quatetro.openhr.msg.MessageDescription;
import com.quatetro.util.TString;

import java.io.IOException;

public class HRMsgGetUserDescription extends HRMessage {
 
  /**
   * Protected, so subclasses can set it directly. doWrite writes whatever value is held, including
   * null.
   */
  protected String virtualSessionId;

  protected HRResult doCreateResult() { 
    return new HRResultGetUserDescription(); 
  }
  
  public String getMessageCode() {
    return MessageDescription.S_GET_USER_DESCRIPTION.getCode(); 
  }

  public void doWrite() throws IOException { 
    addHeaderWithoutInstance(MessageDescription.S_GET_USER_DESCRIPTION.getCode());
    addString(virtualSessionId, 64);
  }
  
  public String getDescription() {
    // The description is the resume() text indented at level 0.
    return TString.addIndentLine(resume(), 0);
  }
  
  public void setVirtualSessionId(String virtualSessionId) {
    this.virtualSessionId = virtualSessionId; 
  }
}
