/*
 * Requests server versions. The message is only a header without instance, and it uses an empty
 * process code.
 */
package com.quatetro.dispatcher.message;

import com.quatetro.openhr.msg.MessageDescription;

import java.io.IOException;

public class HRMsgGetVersions extends HRMessage {

  protected HRResult doCreateResult() { 
    return new HRResultGetVersions(); 
  }

  public String getProcessCode() {
    return "" ;
  }
  
  public String getMessageCode() {
    return MessageDescription.S_VERSION.getCode();
  }

  public void doWrite() throws IOException {
    addHeaderWithoutInstance(MessageDescription.S_VERSION.getCode()); 
  }
}
