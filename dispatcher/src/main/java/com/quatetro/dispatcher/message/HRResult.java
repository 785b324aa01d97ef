/*
 * Base class for parsing a dispatcher reply read as characters from a Reader. read binds the
 * reader, lets the subclass's doRead consume the reply field by field, and then drops the
 * reference. Every field has a fixed width, so a subclass must call checkCode first and then call
 * the getters in exactly the order the reply lays its fields out; each getter advances the shared
 * reader. Numbers arrive as digit text, strings are trimmed unless asked otherwise, and a variable
 * string is a digit-text length followed by that many characters.
 */
package com.quatetro.dispatcher.message;

import com.quatetro.openhr.exception.InvalidResultTypeException;
import com.quatetro.openhr.msg.MessageDescription;
import com.quatetro.openhr.msg.MessageDescriptionRepository;
import com.quatetro.util.TDateUtilities;
import com.quatetro.util.TString;

import java.io.IOException;
import java.io.Reader;
import java.sql.Timestamp;

import org.apache.commons.io.IOUtils;

public abstract class HRResult extends AbstractHRMessage
{

    /**
     * Set only while read runs; it is transient, so it is left out of serialization.
     */
    protected transient Reader in;

    protected String encoding;

    protected void checkCode(String desiredCode) throws IOException
    {
        // The two code characters are consumed even when they match, which is why doRead
        // implementations call checkCode before reading any other field.
        String readCode = getString(2);
        if (!readCode.equals(desiredCode)) {
            // check operation error
            if (readCode
                    .equals(MessageDescription.R_SYSTEM_ERROR.getCode())) {
                SystemError systemError = new SystemError();
                systemError.setErrorType(getString(1));
                systemError.setOrderType(getString(1));
                systemError.setProgram(getString(3));
                systemError.setFunction(getString(2));
                // When all four header fields are empty, no further fields are read, and fixed
                // text is placed in the first two error zones instead.
                if (TString.isEmpty(systemError.getErrorType())
                        && TString.isEmpty(systemError.getOrderType())
                        && TString.isEmpty(systemError.getProgram())
                        && TString.isEmpty(systemError.getFunction())) {
                    // Not an operation error => time-out or dispatcher error
                    systemError.setErrorZone1("time-out");
                    systemError.setErrorZone2("Dispatcher error");
                } else {
                    // Otherwise a subfunction, five 30-character error zones and a message with a
                    // 3-digit length prefix follow, read in that order.
                    systemError.setSubFunction(getString(2));
                    systemError.setErrorZone1(getString(30));
                    systemError.setErrorZone2(getString(30));
                    systemError.setErrorZone3(getString(30));
                    systemError.setErrorZone4(getString(30));
                    systemError.setErrorZone5(getString(30));
                    systemError.setMessage(getVariableString(3));
                }
                throw new SystemErrorException(systemError);
            } else {
                // Any other unexpected code ends parsing with an exception that names both codes
                // and their labels from the repository.
                throw new InvalidResultTypeException(
                        TString
                                .format(
                                        "Unidentified result code #%1(%2) instead of #%3(%4)",
                                        readCode,
                                        MessageDescriptionRepository
                                                .getRepository()
                                                .getMessageLabel(readCode),
                                        desiredCode,
                                        MessageDescriptionRepository
                                                .getRepository()
                                                .getMessageLabel(desiredCode)));
            }
        }
    }

    public abstract void doRead(HRMessage requestMsg) throws IOException;

    protected final boolean getBoolean() throws IOException
    {
        char c = getChar();
        // Any character other than '0' counts as true, so '1' and a space both give true.
        return c != '0';
    }

    /**
     * A size of 0 returns an empty array without reading. It reads until size chars or the end of
     * the stream, and throws if fewer than size chars come.
     */
    protected static final char[] getCharArray(Reader in, int size)
            throws IOException
    {
        char[] array = new char[size];
        if (size > 0) {
            int readSize = IOUtils.read(in, array);
            if (readSize < size)
                throw new IOException("Not enough byte to read. Expected : "
                        + size + ", available : " + readSize);
        }
        return array;
    }

    protected final char getChar() throws IOException
    {
        return (char) in.read();
    }

    protected static final long getSLong(char[] c)
    {
        boolean neg = false;
        // The last character may carry the sign: 'Y' means 0, 'A' to 'I' mean 1 to 9, 'Z' means a
        // negative 0, and 'J' to 'R' mean negative 1 to 9. For example, in "0012L" the 'L' becomes
        // '3' and the sign is set, which gives -123.
        char lastDigit = c[c.length - 1];
        if (lastDigit == 'Y') {
            lastDigit = '0';
        }
        if (lastDigit == 'Z') {
            lastDigit = '0';
            neg = true;
        }
        if (lastDigit >= 'A' && lastDigit <= 'I') {
            lastDigit = (char) (lastDigit - 'A' + '1');
        }
        if (lastDigit >= 'J' && lastDigit <= 'R') {
            lastDigit = (char) (lastDigit - 'J' + '1');
            neg = true;
        }
        // The array is changed in place, so a caller that keeps it sees the plain digit.
        c[c.length - 1] = lastDigit;

        // Leading zeros are skipped before parsing, and an all-zero field such as "0000" returns 0
        // without calling parseLong.
        for (int i = 0; i < c.length; i++) {
            if (c[i] != '0') {
                long value = Long.parseLong(new String(c, i, c.length - i));
                if (neg)
                    value = -value;
                return value;
            }
        }
        return 0;

    }

    protected final String getString(int size) throws IOException
    {
        return getString(size, true);
    }

    protected final String getString(int size, boolean trim) throws IOException
    {
        return getStr(this.in, size, trim);
    }

    protected final long getSLong(int size) throws IOException
    {
        char[] c = getCharArray(this.in, size);
        return getSLong(c);
    }

    protected final Timestamp getTS() throws IOException
    {
        return getTS(in);
    }

    protected static final String getStr(Reader in, int size, boolean trim)
            throws IOException
    {
        char[] c = getCharArray(in, size);
        return trim ? TString.trim(c) : new String(c);
    }

    protected static final Timestamp getTS(Reader in) throws IOException
    {
        int y, m, d, h, n, s;
        // The 19 characters are read untrimmed so the positions below stay fixed: year at 0-3,
        // month at 5-6, day at 8-9, hour at 11-12, minute at 14-15 and second at 17-18; the
        // characters between them are not checked.
        String dt = getStr(in, 19, false);

        // When TString.isSpace accepts the text, the method returns null; the 19 characters are
        // consumed either way.
        if (TString.isSpace(dt))
            return null;
        else {
            y = Integer.parseInt(dt.substring(0, 4));
            m = Integer.parseInt(dt.substring(5, 7));
            d = Integer.parseInt(dt.substring(8, 10));
            h = Integer.parseInt(dt.substring(11, 13));
            n = Integer.parseInt(dt.substring(14, 16));
            s = Integer.parseInt(dt.substring(17, 19));
            return TDateUtilities.SQLDatetimeStruct
                    .createDatetime(y, m, d, h, n, s);
        }

    }

    protected final long getTSAsLong() throws IOException
    {
        return getTS().getTime();
    }

    protected final int getInteger(int size) throws IOException
    {
        return getUInt(this.in, size);
    }

    protected static final int getUInt(Reader in, int size) throws IOException
    {
        // The long is narrowed to int by a plain cast.
        return (int) getULong(in, size);
    }

    protected static final long getULong(char[] c)
    {
        // Leading zeros are skipped, so "00042" gives 42 and an all-zero field gives 0; any other
        // non-digit, such as a space, makes Long.parseLong throw NumberFormatException.
        for (int i = 0; i < c.length; i++) {
            if (c[i] != '0') {
                return Long.parseLong(new String(c, i, c.length - i));
            }
        }
        return 0;
    }

    protected final long getULong(int size) throws IOException
    {
        return getULong(this.in, size);
    }

    protected static final long getULong(Reader in, int size)
            throws IOException
    {
        char[] c = getCharArray(in, size);
        return getULong(c);
    }

    protected final String getVariableString(int size) throws IOException
    {
        return getVarStr(size, true);
    }

    protected final String getVarStr(int size, boolean trim) throws IOException
    {
        // The length prefix is read first in size positions, so width 3 and "005hello" give
        // "hello"; a prefix of 0 reads no further characters.
        int len = getInteger(size);
        return getString(len, trim);
    }

    public final void read(Reader in, HRMessage requestMsg) throws IOException
    {
        this.in = in;
        // With a null request, nothing is read from the stream.
        if (requestMsg != null) {
            doRead(requestMsg);
        }
        // Clearing the field after doRead means the result no longer refers to the reader.
        this.in = null;
    }

    protected final void skip(int n)
    {
        try {
            int skipped;
            while (n > 0) {
                // Reader.skip may skip fewer characters than asked, so the loop repeats until n
                // reaches 0 or the stream ends.
                skipped = (int) this.in.skip(n);
                // end of stream reached
                if (skipped <= 0) {
                    break;
                }
                n -= skipped;
            }
        } catch (IOException e) {
        }
    }

    protected final String getErrorMessage() throws IOException
    {
        // 159 characters are passed over unread before the message, which has a 3-digit length
        // prefix.
        skip(159);
        return getVariableString(3);
    }
}
