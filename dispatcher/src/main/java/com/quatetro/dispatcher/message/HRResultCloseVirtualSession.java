/*
 * Parses the reply to a close-virtual-session request: after the code check it reads a 2-character
 * return code, and isOk is true only when that code is "00".
 */
package com.quatetro.dispatcher.message;

import com.quatetro.openhr.msg.MessageDescription;

import java.io.IOException;

public class HRResultCloseVirtualSession extends HRResult
{
    private String returnCode;

    public String getMessageCode()
    {
        return MessageDescription.R_CLOSE_VIRTUAL_SESSION.getCode();
    }

    public void doRead(HRMessage requestMsg) throws IOException
    {
        checkCode(MessageDescription.R_CLOSE_VIRTUAL_SESSION.getCode());
        returnCode = getString(2);
    }

    public String getReturnCode()
    {
        return returnCode;
    }

    public boolean isOk()
    {
        return "00".equals(returnCode);
    }

}
