/*
 * Builds the open-instance request. Setters and addProcess fill the fields, and doWrite writes
 * them after a header that carries no instance, in this order: language, debug flag, the two
 * application ids, the previous instance id and the process list. Process names are kept in a
 * TreeSet, so duplicates collapse and names are written in natural sorted order.
 */
package com.quatetro.dispatcher.message;

import com.quatetro.openhr.OpenHRUtils;
import com.quatetro.openhr.msg.MessageDescription;

import java.io.IOException;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

public class HRMsgOpenInstance extends HRMessage
{
    private char language;

    private String previousInstanceId;

    private boolean debug;

    private String applicationId;

    private String previousApplicationId;

    /**
     * Starts as an empty TreeSet, and setProcesses replaces it with a new TreeSet filled from the
     * caller's set, so the caller's set object is not the one stored.
     */
    private Set<String> processes = new TreeSet<String>();

    protected HRResult doCreateResult()
    {
        return new HRResultOpenInstance();
    }

    public String getMessageCode()
    {
        return MessageDescription.S_OPEN_INSTANCE.getCode();
    }

    public void doWrite() throws IOException
    {
        addHeaderWithoutInstance(MessageDescription.S_OPEN_INSTANCE.getCode());
        addChar(language);
        addBoolean(debug);
        addString(this.applicationId, 12);
        addString(this.previousApplicationId, 13);
        addString(previousInstanceId, 4);

        // The field itself is replaced by the filtered result, so the count written below is the
        // size after filtering and matches the entries that follow; a null result is written as a
        // count of 0.
        processes = (Set) OpenHRUtils.removeBlankStrings(processes);
        if (processes != null && !processes.isEmpty()) {
            // The count takes 4 positions and each name takes 5, so two processes give a count of
            // 2 followed by two 5-wide names.
            addInteger(processes.size(), 4);
            for (Iterator<String> it = processes.iterator(); it.hasNext();) {
                String processName = it.next();
                addString(processName, 5);
            }
        } else {
            addInteger(0, 4);
        }
    }

    public char getLanguage()
    {
        return language;
    }

    public String getPreviousInstanceId()
    {
        return previousInstanceId;
    }

    public String getProcessCode()
    {
        return "";
    }

    public boolean isDebug()
    {
        return debug;
    }

    public void setDebug(boolean debug)
    {
        this.debug = debug;
    }

    public void setLanguage(char language)
    {
        this.language = language;
    }

    public void setPreviousInstanceId(String previousInstanceId)
    {
        this.previousInstanceId = previousInstanceId;
    }

    public void setProcesses(Set<String> processes)
    {
        // A null argument gives an empty set instead of null, so doWrite writes a count of 0.
        if (processes != null) {
            this.processes = new TreeSet<String>(processes);
        } else {
            this.processes = new TreeSet<String>();
        }
    }

    public void addProcess(String processName)
    {
        // Null names are dropped here because a TreeSet with natural ordering throws
        // NullPointerException on a null element.
        if (processName != null) {
            this.processes.add(processName);
        }
    }

    public String getApplicationId()
    {
        return applicationId;
    }

    public void setApplicationId(String applicationId)
    {
        this.applicationId = applicationId;
    }

    public String getPreviousApplicationId()
    {
        return previousApplicationId;
    }

    public void setPreviousApplicationId(String previousApplicationId)
    {
        this.previousApplicationId = previousApplicationId;
    }

}
