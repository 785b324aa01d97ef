/*
 * Requests the system topology. The message is a header with instance followed by four constant
 * fields, and the only width given is the 8-wide "HRS".
 */
package com.quatetro.dispatcher.message;

import com.quatetro.openhr.msg.MessageDescription;

import java.io.IOException;

public class HRMsgGetSystemTopology extends HRMessage {

  protected HRResult doCreateResult() { return new HRResultGetSystemTopology(); }

  public void doWrite() throws IOException {
    addHeaderWithInstance(MessageDescription.S_GET_SYSTEM_TOPOLOGY.getCode());
    addString("SI");
    addString("U");
    addString("0001");
    addString("HRS", 8);
  }

  /**
   * This message uses the process code "*I" where the other messages here return an empty one.
   */
  public String getProcessCode() {
    return "*I" ;
  }

  public String getMessageCode() {
    return MessageDescription.S_GET_SYSTEM_TOPOLOGY.getCode();
  }
}
