/*
 * A message whose whole content is a header without instance. doWrite emits only that header,
 * carrying the code given to setMessageCode, and the same code serves as getMessageCode for the
 * summary lookup.
 */
package com.quatetro.dispatcher.message;

import java.io.IOException;

public class HRMsgAsynchronousWorkflowChecking extends HRMessage{

  private String m_frequency_MsgCode;
  
  public HRMsgAsynchronousWorkflowChecking (String executable)
  {
    // The executable goes to the HRMessage constructor for the blank-code process.
    super(executable);
  } 
  
  @Override
  public String getProcessCode() {
    return "";
  }

  @Override
  protected HRResult doCreateResult() {
    return new HRResultAsynchronousWorkflowChecking();
  }

  @Override
  public void doWrite() throws IOException {
    // The code must be set before write. A null code is written as two spaces, and a code longer
    // than two characters throws StringTooLongException.
    addHeaderWithoutInstance(  this.m_frequency_MsgCode) ;
    
  }

  @Override
  public String getMessageCode() {
    return this.m_frequency_MsgCode;
  }
 
  public void setMessageCode(String msgCode) 
  {
    this.m_frequency_MsgCode = msgCode;
  }
 

}
