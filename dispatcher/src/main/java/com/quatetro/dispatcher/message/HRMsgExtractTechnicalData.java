/*
 * Builds a request that runs an SQL statement on the server and returns a window of rows. doWrite
 * validates the row window, the timeout and the statement, and writes each one as a fixed-width
 * numeric or variable-length field. It throws MessageException as soon as a value falls outside
 * its range.
 */
package com.quatetro.dispatcher.message;

import com.quatetro.openhr.exception.MessageException;
import com.quatetro.openhr.msg.MessageDescription;

import java.io.IOException;

import org.apache.commons.lang.StringUtils;

public class HRMsgExtractTechnicalData extends HRMessage {
  
  private String sqlStatement;
  private int firstRow;
  private int maxRows;
  /**
   * The default is the largest value doWrite accepts.
   */
  private int maxSeconds = 9999;
  private boolean useAttributes = true;

  protected HRResult doCreateResult() { 
    return new HRResultExtractTechnicalData();
  }

  public void doWrite() throws IOException {
    // The header carries two fixed 8-character codes in addition to the message code.
    addHeaderWithInstance(MessageDescription.S_EXTRACT_TECHNICAL_DATA.getCode(), "XXX     ", "TYBXBOR ");

    // A fixed two-digit zero field precedes the row window.
    addULong(0, 2);

    // firstRow is zero-based and is sent one-based. For example, firstRow 0 is written as 1.
    if(firstRow < 0 || firstRow + 1 > 99999) throw new MessageException("Invalid firstRow parameter: " + Integer.toString(firstRow));
    addULong(firstRow + 1, 5);    

    // The window must end within 99999. For example, firstRow 99000 allows maxRows up to 999, and
    // maxRows 1000 is rejected.
    if(maxRows < 0 || firstRow + maxRows > 99999) throw new MessageException("Invalid maxRows parameter: " + Integer.toString(maxRows));
    addULong(maxRows, 5);

    if(maxSeconds < 0 || maxSeconds > 9999) throw new MessageException("Invalid maxSeconds parameter: " + Integer.toString(maxSeconds));
    addULong(maxSeconds, 4);

    // The formatted statement must be non-blank and at most 9999 characters, which is the range
    // the width-4 variable-length field accepts.
    String formattedSqlStatement = formatSQL(sqlStatement);
    if(StringUtils.isBlank(formattedSqlStatement)) throw new MessageException("SQL statement is blank"); 
    if(formattedSqlStatement.length() > 9999) throw new MessageException("SQL statement is too long (" + Integer.toString(formattedSqlStatement.length()) + ") %1 chars)");
    addVarStr(formatSQL(sqlStatement), 4);
  }
  
  public String getMessageCode() {
    return MessageDescription.S_EXTRACT_TECHNICAL_DATA.getCode();
  }
  
  public boolean isAttributeEnabled() { 
    return useAttributes;
  }
  
  public void setUseAttributes(boolean useAttributes) { 
    this.useAttributes = useAttributes; 
  }

  public int getFirstRow() {
    return firstRow; 
  }
  
  public void setFirstRow(int firstRow) {
    this.firstRow = firstRow; 
  }

  public int getMaxRows() { 
    return maxRows; 
  }
  
  public void setMaxRows(int maxRows) {
    this.maxRows = maxRows; 
  }
  
  public int getMaxSeconds() { 
    return maxSeconds; 
  }

  public void setMaxSeconds(int maxSeconds) { 
    this.maxSeconds = maxSeconds; 
  }
  
  public String getSqlStatement() {
    return sqlStatement;  
  }
  
  public void setSqlStatement(String sqlStatement) { 
    this.sqlStatement = sqlStatement; 
  }
}
