/*
 * Asks the server which of the named fixes apply to one program. Names are collected with
 * addFixName and written after a header with instance, either as a count followed by the names or
 * as the "***" marker when there are none.
 */
package com.quatetro.dispatcher.message;

import com.quatetro.openhr.msg.MessageDescription;

import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class HRMsgGetProgramFixes extends HRMessage{
	
	/**
	 * A HashSet, so duplicate names are sent once and the order of names on the wire is not fixed.
	 */
	private Set<String> fixNames = new HashSet<String>();
	private String executable ;	 

  public HRMsgGetProgramFixes(String executable ) {
      this.executable = executable;
  }
  
  public String getExecutableCode(){
	  return this.executable ;
   }
	 
	
  protected HRResult doCreateResult() {
    return new HRResultGetProgramFixes();
  }

  public String getProcessCode() {
    return "" ;
  }

  public String getMessageCode() {
    return MessageDescription.S_GET_PROGRAM_FIXES.getCode();
  }

  public void addFixName(String name) {
    // Null names are ignored, so they never count toward the size written.
    if(name != null) fixNames.add(name);
  }
  
  public void doWrite() throws IOException {
    addHeaderWithInstance(MessageDescription.S_GET_PROGRAM_FIXES.getCode());
    
    // With no names, only "***" is sent. Otherwise a 3-digit count is written, then each name in
    // an 8-wide field.
    if(fixNames.isEmpty()) {
      addString("***");      
    } else {
      addInteger(fixNames.size(), 3);                
      for (Iterator<String> it = fixNames.iterator();it.hasNext();) {
        String fixName = it.next();
        addString(fixName, 8);
      }
    }
  }
}
