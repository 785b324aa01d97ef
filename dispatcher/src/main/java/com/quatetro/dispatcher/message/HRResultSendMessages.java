/*
 * Decodes the reply to a send-messages request: after verifying the message code, it reads a
 * single boolean that isSuccess returns.
 */
package com.quatetro.dispatcher.message;

import com.quatetro.openhr.msg.MessageDescription;

import java.io.IOException;

public class HRResultSendMessages extends HRResult
{
	@Override public String getMessageCode()
	{
		return MessageDescription.R_SEND_MESSAGES.getCode();
	}
	
	@Override public void doRead(HRMessage requestMsg) throws IOException
	{
		checkCode(MessageDescription.R_SEND_MESSAGES.getCode());
		success = getBoolean();
	}

	public boolean isSuccess()
	{
		return success;
	}
	
	private boolean success;
}
