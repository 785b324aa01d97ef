/*
 * Parses the reply to an event-creation request: after the code check it reads the event id from 9
 * digit positions and then a one-character success flag.
 */
package com.quatetro.dispatcher.message;

import com.quatetro.openhr.msg.MessageDescription;

import java.io.IOException;

public class HRResultCreateEvent extends HRResult
{
    private long eventId;

    private boolean success;

    public void doRead(HRMessage requestMsg) throws IOException
    {
        checkCode(MessageDescription.R_EVENT_CREATE.getCode());

        this.eventId = getULong(9);
        // Any character other than '0' counts as success.
        this.success = getBoolean();
    }

    public String getMessageCode()
    {
        return MessageDescription.R_EVENT_CREATE.getCode();
    }

    public long getEventId()
    {
        return eventId;
    }

    public boolean isSuccess()
    {
        return success;
    }

}
