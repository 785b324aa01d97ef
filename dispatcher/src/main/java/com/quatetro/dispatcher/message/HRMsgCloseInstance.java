/*
 * Builds the request that closes an instance: the body is just the header with instance.
 */
package com.quatetro.dispatcher.message;

import com.quatetro.openhr.msg.MessageDescription;

import java.io.IOException;

public class HRMsgCloseInstance extends HRMessage {			
			
		  protected HRResult doCreateResult() {
	    	return new HRResultCloseInstance(); 
	    }
	   
	  public void doWrite() throws IOException {
		  addHeaderWithInstance(MessageDescription.S_CLOSE_INSTANCE.getCode());
		 }
	  
	  /**
	   * The process code is empty for this message.
	   */
	  public String getProcessCode() {
			return "";
		}
	   
	   public String getMessageCode() {
			return MessageDescription.S_CLOSE_INSTANCE.getCode();
		}
  
}
