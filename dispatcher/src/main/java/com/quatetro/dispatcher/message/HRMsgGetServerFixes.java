/*
 * Asks the server for its fixes from codes gathered with addCode and written after a header
 * without instance. Codes are concatenated as given. The count sent excludes "***" entries.
 */
package com.quatetro.dispatcher.message;

import com.quatetro.openhr.msg.MessageDescription;

import java.io.IOException;

public class HRMsgGetServerFixes extends HRMessage {
	
	  private StringBuffer buffer = new StringBuffer();
	  private int codeCount = 0 ;
	
	  protected HRResult doCreateResult() {
	    return new HRResultGetServerFixes();
	  }

	  public String getProcessCode() {
	    return "" ;
	  }

	  public String getMessageCode() {
	    return MessageDescription.S_GET_SERVER_FIXES.getCode();
	  }

	 
	  /**
	   * The code is appended as is, with no padding, so each caller must supply it at its final
	   * width.
	   */
	  public void addCode(String code) {
	    buffer.append(code);
	    if (!code.equals("***")) 
	    	codeCount ++ ;
	  }
	  
	  public void doWrite() throws IOException {
	    addHeaderWithoutInstance(MessageDescription.S_GET_SERVER_FIXES.getCode());
	    
	    // If only "***" codes were added, the count is 0 and the single marker replaces the whole
	    // buffer.
	    if (codeCount == 0)
	    	addString("***") ;
	    else {
	    	addInteger(codeCount, 3);
	    	addString(this.buffer.toString()) ;
	    }
	}
}
