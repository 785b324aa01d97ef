/*
 * Parses the reply to a close-instance request, which carries nothing beyond its code, so doRead
 * only checks that the code matches.
 */
package com.quatetro.dispatcher.message;

import com.quatetro.openhr.msg.MessageDescription;

import java.io.IOException;

public class HRResultCloseInstance extends HRResult
{

    public String getMessageCode()
    {
        return MessageDescription.R_CLOSE_INSTANCE.getCode();
    }

    public void doRead(HRMessage requestMsg) throws IOException
    {
        checkCode(MessageDescription.R_CLOSE_INSTANCE.getCode());
    }
}
