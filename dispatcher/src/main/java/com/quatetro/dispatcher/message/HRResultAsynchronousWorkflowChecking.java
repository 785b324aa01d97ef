package com.quatetro.dispatcher.message;

import java.io.IOException;

public class HRResultAsynchronousWorkflowChecking extends HRResult
{

    /**
     * Reply code passed to checkCode; the reply then carries a 2-char message code and a 1-char
     * stopping flag.
     */
    private final String asynchronousWorkflowChechingReply_MsgCode = "HX";

    private String asynchronousWorkflowCheching_MsgCode;

    private String stoppingFlag;

    public String getMessageCode()
    {
        return asynchronousWorkflowChechingReply_MsgCode;
    }

    public void doRead(HRMessage request) throws IOException
    {
        checkCode(asynchronousWorkflowChechingReply_MsgCode);
        asynchronousWorkflowCheching_MsgCode = getString(2);
        stoppingFlag = getString(1);

    }

    /**
     * @return Returns the asynchronousWorkflowCheching_MsgCode.
     */
    public String getAsynchronousWorkflowChecking_MsgCode()
    {
        return asynchronousWorkflowCheching_MsgCode;
    }

    /**
     * @return Returns the stoppingFlag.
     */
    public String getStoppingFlag()
    {
        return stoppingFlag;
    }

}
