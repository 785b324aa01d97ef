package com.quatetro.dispatcher.message;

import java.io.Serializable;

/**
 * Contains HROpenAccess clients datas concerning a process.
 */
public class HRProcess implements Serializable
{

    /**
     * Fixed so serialized instances stay compatible while the class shape is unchanged.
     */
    private static final long serialVersionUID = -2385617444945382641L;

    /** The five letter HROA code of the process. */
    private String process;
    private String transaction;
    private String executable;

    /** The human process name */
    private String processName;

    public HRProcess(String process, String processName, String transaction,
            String executable)
    {
        super();
        this.process = process;
        this.processName = processName;
        this.transaction = transaction;
        this.executable = executable;
    }

    /**
     * Returns the five letter HROA code of the process
     * 
     * @return the process
     */
    public final String getProcess()
    {
        return process;
    }

    /**
     * Returns the transaction code of the process.
     * 
     * @return the transaction
     */
    public final String getTransaction()
    {
        return transaction;
    }

    public final String getExecutable()
    {
        return executable;
    }

    /**
     * Returns the human name of the process.
     * 
     * @return the process name
     */
    public final String getProcessName()
    {
        return processName;
    }
}
