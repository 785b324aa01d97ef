/*
 * An IOException that records which of four transfer directions failed (read or write, with the
 * client or with the process) and, optionally, the ServerProcessManager involved. The constructor
 * accepts only the four TYPE_ constants, so the derived codes from getFunction, getSubFunction and
 * getMessageID always resolve; for example a TYPE_WRITE_TO_PROCESS exception yields "W ", "PG" and
 * "9004".
 */
package com.quatetro.dispatcher.exception;

import com.quatetro.dispatcher.ServerProcessManager;

import java.io.IOException;

public class ReadWriteException extends IOException {
 
  private static final long serialVersionUID = 4024579573180209578L;

  public static final int TYPE_READ_FROM_CLIENT = 1;

  public static final int TYPE_READ_FROM_PROCESS = 2;

  public static final int TYPE_WRITE_TO_CLIENT = 3;

  public static final int TYPE_WRITE_TO_PROCESS = 4;

  private ServerProcessManager processManager;

  /**
   * Starts at -1, but the constructor either overwrites it with a valid type or throws, so no
   * built instance keeps -1.
   */
  private int type = -1;

  public ReadWriteException(int aType, String aMessage, ServerProcessManager processManager) {

    super(aMessage);
    
    this.processManager = processManager;

    // Any value outside 1 to 4 throws IllegalArgumentException after super has run, so no
    // exception object is returned with an unknown type.
    if (aType == TYPE_READ_FROM_CLIENT || aType == TYPE_READ_FROM_PROCESS || aType == TYPE_WRITE_TO_CLIENT
        || aType == TYPE_WRITE_TO_PROCESS) {

      type = aType;

    } else
      throw new IllegalArgumentException("Invalid exception's type: <" + aType + ">");

  }

  /**
   * Leaves the process manager null, so getProcessManager returns null for exceptions built this
   * way.
   */
  public ReadWriteException(int aType, String aMessage) {
    this(aType, aMessage, null);
  }

  public ServerProcessManager getProcessManager() {
    return processManager;
  }
  
  public int getType() {
    return type;
  }

  public boolean isReadFromClient() {
    return type == TYPE_READ_FROM_CLIENT;
  }

  public boolean isReadFromProcess() {
    return type == TYPE_READ_FROM_PROCESS;
  }

  public boolean isWriteToClient() {
    return type == TYPE_WRITE_TO_CLIENT;
  }

  public boolean isWriteToProcess() {
    return type == TYPE_WRITE_TO_PROCESS;
  }

  /**
   * A two-character code, trailing space included, that groups both read types as "R " and both
   * write types as "W "; after a successful construction the final branch cannot be reached.
   */
  public String getFunction() {

    if (isReadFromClient() || isReadFromProcess())
      return "R ";

    else if (isWriteToClient() || isWriteToProcess())
      return "W ";

    else
      throw new RuntimeException("Invalid exception's type: <" + type + ">");

  }

  /**
   * A two-character code: "CL" for the two client types and "PG" for the two process types.
   */
  public String getSubFunction() {

    if (isReadFromClient() || isWriteToClient())
      return "CL";
      
    else if (isReadFromProcess() || isWriteToProcess())
      return "PG";
      
    else
      throw new RuntimeException("Invalid exception's type: <" + type + ">");

  }

  /**
   * Maps each of the four types to its own fixed four-digit string.
   */
  public String getMessageID() {

    switch (type) {

    case TYPE_READ_FROM_CLIENT:
      return "9007";

    case TYPE_READ_FROM_PROCESS:
      return "9005";

    case TYPE_WRITE_TO_CLIENT:
      return "9006";

    case TYPE_WRITE_TO_PROCESS:
      return "9004";

    default:
      throw new RuntimeException("Invalid exception's type: <" + type + ">");

    }

  }

}
