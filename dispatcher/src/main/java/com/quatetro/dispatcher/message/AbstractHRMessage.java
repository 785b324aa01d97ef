/*
 * Base for messages that can describe themselves. resume looks up the MessageDescription
 * registered for the subclass's getMessageCode and builds a one-line summary, and toString returns
 * the same text.
 */
package com.quatetro.dispatcher.message;

import com.quatetro.openhr.msg.MessageDescription;
import com.quatetro.openhr.msg.MessageDescriptionRepository;

public abstract class AbstractHRMessage {

  /***************************************************************************/
  // Instance Methods : protected
  /***************************************************************************/
  /**
   * Construct message
   */
  protected AbstractHRMessage() {
    super();
  }

  /***************************************************************************/
  // Instance Methods : public
  /***************************************************************************/
  public final String resume() {

    MessageDescription description = MessageDescriptionRepository.getRepository().getDescription(getMessageCode());

    StringBuffer buffer = new StringBuffer();

    // Requests read "MSG -> label"; anything else reads "RESULT <- label".
    if (description.isRequest())
      buffer.append("MSG -> ");

    else
      buffer.append("RESULT <- ");

    buffer.append(description.getLabel());

    return buffer.toString();

  }

  /**
   * The key that resume uses for the description lookup.
   */
  public abstract String getMessageCode();

  /***************************************************************************/
  // Object Methods 
  /***************************************************************************/

  public String toString() {
    return resume();
  }

}
