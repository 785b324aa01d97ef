/*
 * Builds the request that closes a virtual session: a header with instance, followed by the
 * session ID in a 64-wide field.
 */
package com.quatetro.dispatcher.message;

import com.quatetro.openhr.msg.MessageDescription;

import java.io.IOException;

public class HRMsgCloseVirtualSession extends HRMessage {			
			
		   private String virtualSessionId ;

		  protected HRResult doCreateResult() {
	    	return new HRResultCloseVirtualSession(); 
	    }
	  
	   public void doWrite() throws IOException {
		   addHeaderWithInstance(MessageDescription.S_CLOSE_VIRTUAL_SESSION.getCode());
		   // setVirtualSessionId should be called before doWrite. Nothing here checks the value,
		   // so whatever is stored is written.
		   addString(virtualSessionId , 64);
		 }
	  
	   public String getMessageCode() {
			return MessageDescription.S_CLOSE_VIRTUAL_SESSION.getCode();
		}
	   
		public void setVirtualSessionId(String virtualSessionId) {
			this.virtualSessionId = virtualSessionId;
		}
		public String getProcessCode() {
			return "";
		}
}
