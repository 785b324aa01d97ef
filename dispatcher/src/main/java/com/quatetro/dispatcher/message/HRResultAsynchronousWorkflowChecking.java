/*
 * Parses the reply with code "HX": after checkCode it reads a 2-character message code and a
 * 1-character stopping flag, both trimmed, and keeps them for the getters.
 */
package com.quatetro.dispatcher.message;

import java.io.IOException;

public class HRResultAsynchronousWorkflowChecking extends HRResult
{

    private final String asynchronousWorkflowCheckingReply_MsgCode = "HX";

    private String asynchronousWorkflowChecking_MsgCode;

    private String stoppingFlag;

    public String getMessageCode()
    {
        return asynchronousWorkflowCheckingReply_MsgCode;
    }

    public void doRead(HRMessage request) throws IOException
    {
        checkCode(asynchronousWorkflowCheckingReply_MsgCode);
        // Read in this order because the reply lays them out this way; both fields stay null until
        // doRead runs.
        asynchronousWorkflowChecking_MsgCode = getString(2);
        stoppingFlag = getString(1);

    }

    /**
     * @return Returns the asynchronousWorkflowChecking_MsgCode.
     */
    public String getAsynchronousWorkflowChecking_MsgCode()
    {
        return asynchronousWorkflowChecking_MsgCode;
    }

    /**
     * @return Returns the stoppingFlag.
     */
    public String getStoppingFlag()
    {
        return stoppingFlag;
    }

}
