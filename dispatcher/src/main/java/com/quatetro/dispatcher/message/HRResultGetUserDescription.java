/*
 * Decodes an R_GET_USER_DESCRIPTION reply into a two-character return code and, only when that
 * code is "00", a Description of the remote user. doRead reads the return code first and then
 * fills the Description fields directly, in wire order, since they have no setters. getDescription
 * renders the result as indented text for debugging and adds the user lines only under the same
 * "00" check, so it never reads userDescription while it is null. Results are meaningful only
 * after doRead has run.
 */
package com.quatetro.dispatcher.message;

import com.quatetro.openhr.msg.MessageDescription;
import com.quatetro.util.TString;

import java.io.IOException;
import java.sql.Timestamp;

/**
 * Handles the decoded and encoded results sent for a R_GET_USER_DESCRIPTION message.
 * 
 */
public class HRResultGetUserDescription extends HRResult
{

    /**
     * Description of the remote user.
     */
    public static class Description
    {

        /**
         * Set only by the enclosing doRead, one field per wire field in the order they are
         * declared here; the getters return them exactly as read.
         */
        protected String virtualSessionId;
        protected String userId;
        protected String label;
        protected char language;
        protected String pgp;
        protected boolean internal;
        protected Timestamp connectionTimestamp;
        protected Timestamp lastActivityTimestamp;
        protected String buffer;
        /**
         * Zero is shown as <Undefined> by getDescription.
         */
        protected int userDossierNudoss;
        protected String userDossierDataStructure;

        public String getBuffer()
        {
            return this.buffer;
        }

        public Timestamp getConnectionTimestamp()
        {
            return this.connectionTimestamp;
        }

        public boolean isInternal()
        {
            return this.internal;
        }

        public String getLabel()
        {
            return this.label;
        }

        public char getLanguage()
        {
            return this.language;
        }

        public Timestamp getLastActivityTimestamp()
        {
            return this.lastActivityTimestamp;
        }

        public String getPgp()
        {
            return this.pgp;
        }

        public String getUserId()
        {
            return this.userId;
        }

        public String getVirtualSessionId()
        {
            return this.virtualSessionId;
        }

        public String getUserDossierDataStructure()
        {
            return this.userDossierDataStructure;
        }

        public int getUserDossierNudoss()
        {
            return this.userDossierNudoss;
        }

    }

    protected String returnCode;
    /**
     * Stays null unless the return code is "00", so callers of getUserDescription must expect null
     * on any other code or before doRead.
     */
    protected Description userDescription;

    /**
     * Resume the object - mainly for debug purposes.
     */

    public String getDescription()
    {
        // The header from resume() sits at indent 0, the return code and section title at indent
        // 1, and each user field at indent 2.
        String desc = TString.addIndentLine(this.resume(), 0);

        desc = desc + TString.addIndentLine("Return code = " + this.returnCode, 1);
        if (this.isOk()) {
            desc = desc + TString.addIndentLine("User description", 1);
            desc = desc + TString.addIndentLine("User ID = " + this.userDescription.getUserId(), 2);
            desc = desc + TString.addIndentLine("Label = " + this.userDescription.getLabel(), 2);
            desc = desc + TString.addIndentLine("Language = " + this.userDescription.getLanguage(), 2);
            desc = desc + TString.addIndentLine("PGP = " + this.userDescription.getPgp(), 2);
            desc =
                desc + TString.addIndentLine("Internal = " + this.userDescription.isInternal(), 2);
            desc =
                desc
                    + TString.addIndentLine("Connection timestamp = " + this.userDescription.getConnectionTimestamp(), 2);
            desc =
                desc
                    + TString.addIndentLine("Last activity timestamp = "
                        + this.userDescription.getLastActivityTimestamp(), 2);
            // A NUDOSS of 0 prints as <Undefined>; for example 0 gives "User dossier nudoss =
            // <Undefined>" and 12345 gives "User dossier nudoss = 12345".
            desc =
                desc
                    + TString.addIndentLine("User dossier nudoss = "
                        + (this.userDescription.getUserDossierNudoss() == 0 ? "<Undefined>"
                            : Integer.toString(this.userDescription.getUserDossierNudoss())), 2);
            desc =
                desc
                    + TString.addIndentLine("User dossier data structure = "
                        + this.userDescription.getUserDossierDataStructure(), 2);
            desc = desc + TString.addIndentLine("Attributes = " + this.userDescription.getBuffer(), 2);
        }
        return desc;
    }

    public String getMessageCode()
    {
        return MessageDescription.R_GET_USER_DESCRIPTION.getCode();
    }

    public void doRead(HRMessage requestMsg) throws IOException
    {
        this.checkCode(MessageDescription.R_GET_USER_DESCRIPTION.getCode());

        // The return code must be read before isOk is called, since isOk tests this field to
        // decide whether the rest of the reply is present.
        this.returnCode = this.getString(2);

        if (this.isOk()) {
            this.userDescription = new Description();
            // Fixed widths in read order: 64, 25 and 100 characters, one language char, 9
            // characters, one boolean, two timestamps, a 9-digit NUDOSS and 2 characters, then a
            // variable-length attribute buffer; changing any width or the order shifts every later
            // field.
            this.userDescription.virtualSessionId = this.getString(64);
            this.userDescription.userId = this.getString(25);
            this.userDescription.label = this.getString(100);
            this.userDescription.language = this.getChar();
            this.userDescription.pgp = this.getString(9);
            this.userDescription.internal = this.getBoolean();
            this.userDescription.connectionTimestamp = this.getTS();
            this.userDescription.lastActivityTimestamp = this.getTS();
            this.userDescription.userDossierNudoss = this.getInteger(9);
            this.userDescription.userDossierDataStructure = this.getString(2);
            this.userDescription.buffer = this.getVariableString(8);
        }
    }

    /**
     * Comparing with the constant first makes a null return code, as before doRead, yield false
     * instead of throwing.
     */
    private boolean isOk()
    {
        return "00".equals(this.returnCode);
    }

    /**
     * Get the return code.
     * 
     * @return A String
     */
    public String getReturnCode()
    {
        return this.returnCode;
    }

    /**
     * Get the user description as served by the remote server.
     * 
     * @return A Description
     */
    public Description getUserDescription()
    {
        return this.userDescription;
    }

}
