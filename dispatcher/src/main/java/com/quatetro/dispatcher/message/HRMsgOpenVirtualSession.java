/*
 * Builds the open-virtual-session request. Setters fill the session, login and role data, and
 * doWrite writes them after a header that carries the instance, each string in a fixed width, with
 * the role list and then the buffer at the end. Precision defaults to LEVEL_ONE and roles to an
 * empty TreeSet, so a request with only the ids set still writes every field.
 */
package com.quatetro.dispatcher.message;

import com.quatetro.openhr.msg.MessageDescription;
import com.quatetro.openhr.security.Precision;
import com.quatetro.openhr.security.Role;

import java.io.IOException;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

public class HRMsgOpenVirtualSession extends HRMessage
{
    private String virtualSessionId;

    private String loginId;

    private String label;

    private char language;

    private String pgp;

    private String buffer;

    private boolean internal;

    private Precision precision = Precision.LEVEL_ONE;

    private Set<Role> roles = new TreeSet<Role>();

    protected HRResult doCreateResult()
    {
        return new HRResultOpenVirtualSession();
    }

    public String getMessageCode()
    {
        return MessageDescription.S_OPEN_VIRTUAL_SESSION.getCode();
    }

    public void doWrite() throws IOException
    {
        addHeaderWithInstance(MessageDescription.S_OPEN_VIRTUAL_SESSION.getCode());
        addString(virtualSessionId, 64);
        addString(loginId, 254);
        addString(label, 100);
        addChar(language);
        addString(pgp, 9);
        addBoolean(internal);
        // The precision's numeric value takes a single position.
        addInteger(precision.getValue(), 1);

        // A null or empty role set writes a count of 0 in 2 positions; otherwise each role writes
        // its template in 20 positions and its parameter in 64, in the set's iteration order.
        if (roles != null && !roles.isEmpty()) {
            addInteger(roles.size(), 2);
            Iterator<Role> iter = roles.iterator();
            while (iter.hasNext()) {
                Role curRole = iter.next();
                addString(curRole.getTemplate(), 20);
                addString(curRole.getParameter(), 64);
            }
        } else {
            addInteger(0, 2);
        }

        // The buffer is the last item and goes through addVarStr with width 8 rather than as a
        // fixed-width string.
        addVarStr(buffer, 8);
    }

    public void setBuffer(String buffer)
    {
        this.buffer = buffer;
    }

    public void setLabel(String label)
    {
        this.label = label;
    }

    public void setLanguage(char language)
    {
        this.language = language;
    }

    public void setPgp(String pgp)
    {
        this.pgp = pgp;
    }

    public void setLoginId(String loginId)
    {
        this.loginId = loginId;
    }

    public void setVirtualSessionId(String virtualSessionId)
    {
        this.virtualSessionId = virtualSessionId;
    }

    public String getProcessCode()
    {
        return "";
    }

    public void setInternal(boolean internal)
    {
        this.internal = internal;
    }

    public void setPrecision(Precision precision)
    {
        this.precision = precision;
    }

    public void setRoles(Set<Role> roles)
    {
        // The given set is stored as is, not copied, so later changes by the caller show up in the
        // next doWrite; null is allowed and is written as zero roles.
        this.roles = roles;
    }

}
