package com.quatetro.dispatcher.utils;

import com.quatetro.openhr.msg.MessageDescription;
import com.quatetro.openhr.msg.MessageDescriptionRepository;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * Implementation of the TCP/IP header in the Java side.
 *   
 */
public class Header {

	// The application id maximum length
	public static final int APPLICATION_ID_LENGTH = 13;

	// The complete header string
	private String header;

	/**
	 * Builds a header from the complete header string
	 * @param header the complete header string
	 */
	public Header(String header) {
		// Fields are fixed character ranges of this string; StringUtils.substring clamps them, so
		// a short header gives shorter or empty fields and a null header gives null.
		this.header = header;
	}

	/**
	 * Builds a header from a character array
	 *
	 */
	public Header(char[] chars) {
		this.header = new String(chars);
	}
	
	/**
	 * @return Returns the program name in the header, with leading and
	 * trailing spaces removal 
	 */
	public String getServiceName() {
		// trimToEmpty turns a null program name into "".
		return StringUtils.trimToEmpty(getProgramName());
	}

	/**
	 * @return Returns the complete header.
	 */
	public String getHeader() {
		return header;
	}

	/**
	  * Returns the transaction code in the header, including the
	  * trailing spaces
	  * @return Returns the field
	  */
	 public String getTransactionCode() {
		// Characters 0 to 8, trailing spaces kept.
		return StringUtils.left(header, 8);
	 }

	/**
	 * Returns the name of the COBOL program, if known, including the
	 * trailing spaces. The returned value is either a string with one 
	 * or more spaces characters, or a valid COBOL program name.
	 * @return Returns the program name
	 */
	public String getProgramName() {
		// Characters 8 to 16.
		return StringUtils.substring(header, 8, 16);
	}

	/**
	 * Returns the virtual session id field, i.e. the whole
	 * property string, if sent bye the client, including trailing spaces.
	 * If the property has not been sent by the client, then
	 * the returned string is filled with characters ' '.
	 * @return the virtual session id field
	 */
	public String getVirtualSessionId() {
		// Characters 16 to 80, 64 characters.
		return StringUtils.substring(header, 16, 80);
	}

	/**
	 * Returns the application id.
	 * @return Returns the field
	 */
	public String getApplicationId() {
		// Characters 80 to 93, the 13 characters of APPLICATION_ID_LENGTH.
		return StringUtils.substring(header, 80, 93);
	}

	/**
	 * Returns the conversation id
	 * @return the field
	 */
	public String getConversationId() {
		// Characters 93 to 97, then the instance id at 97 to 101 and the thread id at 101 to 103.
		return StringUtils.substring(header, 93, 97);
	}

	/**
	 * Returns the instance id
	 * @return the instance id
	 */
	public String getInstanceId() {
		return StringUtils.substring(header, 97, 101);
	}

	/**
	 * Returns the thread id
	 * @return the thread id
	 */
	public String getThreadId() {
		return StringUtils.substring(header, 101, 103);
	}

	/**
	 * Returns the role template
	 * @return the role template
	 */
	public String getRoleTemplate() {
		return StringUtils.substring(header, 103, 123);
	}

	/**
	 * Returns the role instanciation value
	 * @return the role instanciation value
	 */
	public String getRoleInstanciationValue() {
		// Characters 123 to 187, 64 characters, after the 20-character role template.
		return StringUtils.substring(header, 123, 187);
	}

	/**
	 * @return message code
	 */
	public String getMessageCode() {
		// Characters 187 to 189, the key used for the description lookup.
		return StringUtils.substring(header, 187, 189);
	}
	
	/**
	 * @return the message description associated with the
	 * current header
	 */
	public MessageDescription getMessageDescription() {
		return MessageDescriptionRepository.getRepository().getDescription(getMessageCode());
	}
	
	public String toString() {
		// Fields are listed in header order.
		return new ToStringBuilder(this)
		.append("transactionCode", getTransactionCode())
		.append("programName", getProgramName())
		.append("virtualSessionId", getVirtualSessionId())
		.append("applicationId", getApplicationId())
		.append("conversationId", getConversationId())
		.append("instanceId", getInstanceId())
		.append("threadId", getThreadId())
		.append("roleTemplate", getRoleTemplate())
		.append("roleInstanciationValue", getRoleInstanciationValue())
		.append("messageCode", getMessageCode())
		.toString();
	}
}
