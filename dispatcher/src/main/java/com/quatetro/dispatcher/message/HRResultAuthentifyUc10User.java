/*
 * Parses the reply to an authentication request. After the code check it reads a 2-character
 * return code and an 8-character user id, then reads further fields that depend on the return
 * code; the boolean getters answer from the stored return code. Until doRead runs the return code
 * is FAILURE, so authenticationFailed reports true for a result that was never read.
 */
package com.quatetro.dispatcher.message;

import com.quatetro.openhr.msg.MessageDescription;
import com.quatetro.openhr.security.Authentication;

import java.io.IOException;

public class HRResultAuthentifyUc10User extends HRResult
{
    public static final String SUCCESS = "00";

    public static final String SUCCESS_WITH_WARNING = "01";

    public static final String FAILURE = "03";

    public static final String ERROR = "99";

    private String returnCode = FAILURE;

    private char language;

    private String label;

    private String pgp;

    private String userId;

    private Authentication.Warning warning;

    private Authentication.Error error;

    private boolean endFlag;

    public String getMessageCode()
    {
        return MessageDescription.R_AUTHENTIFY_UC10_USER.getCode();
    }

    public void doRead(HRMessage requestMsg) throws IOException
    {
        checkCode(MessageDescription.R_AUTHENTIFY_UC10_USER.getCode());
        this.returnCode = getString(2);
        this.userId = getString(8);

        // Check return code

        if (SUCCESS.equals(returnCode)) {
            // Success and success-with-warning share the language, the 36-character label and the
            // 9-character pgp fields; the warning form adds a 6-character code and a message with
            // a 3-digit length prefix.
            this.language = getChar();
            this.label = getString(36);
            this.pgp = getString(9);
        } else if (SUCCESS_WITH_WARNING.equals(returnCode)) {
            this.language = getChar();
            this.label = getString(36);
            this.pgp = getString(9);
            String code = getString(6);
            String message = getVariableString(3);
            this.warning = new Authentication.Warning(code, message);
        } else if (FAILURE.equals(returnCode)) {
            // A failure has no language, label or pgp fields, and its end flag sits between the
            // error code and the message, so the read order matters.
            String code = getString(6);
            this.endFlag = getBoolean();
            String message = getVariableString(3);

            this.error = new Authentication.Error(code, message);
        } else if (ERROR.equals(returnCode)) {
            // Nothing to do
        } else {
            // Any other code throws after the code and user id have been read; with ERROR nothing
            // beyond them is read, and warning and error stay null.
            throw new RuntimeException("Unexpected return code <" + returnCode
                    + ">. Expected values are (" + SUCCESS + ", "
                    + SUCCESS_WITH_WARNING + ", " + FAILURE + ", " + ERROR
                    + ")");
        }
    }

    public boolean authenticationSucceeded()
    {
        return SUCCESS.equals(returnCode) || SUCCESS_WITH_WARNING.equals(returnCode);
    }

    public boolean authenticationFailed()
    {
        // ERROR counts as a failure here, but isErrorAvailable is true only for FAILURE, since
        // only that code produces an Error object.
        return FAILURE.equals(returnCode) || ERROR.equals(returnCode);
    }

    public Authentication.Warning getWarning()
    {
        return warning;
    }

    public Authentication.Error getError()
    {
        return error;
    }

    public boolean isWarningAvailable()
    {
        return SUCCESS_WITH_WARNING.equals(returnCode);
    }

    public boolean isErrorAvailable()
    {
        return FAILURE.equals(returnCode);
    }

    public boolean isEndFlag()
    {
        return endFlag;
    }

    public String getLabel()
    {
        return label;
    }

    public char getLanguage()
    {
        return language;
    }

    public String getPgp()
    {
        return pgp;
    }

    public String getReturnCode()
    {
        return returnCode;
    }

    public String getUserId()
    {
        return userId;
    }

}
