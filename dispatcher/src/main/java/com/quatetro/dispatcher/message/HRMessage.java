/*
 * Base class that serialises a message as fixed-width text onto a Writer. write stores the Writer
 * in out, runs the subclass's doWrite and then clears out, so the instance add* helpers and set*
 * field writers work only while doWrite runs; the static overloads take the Writer explicitly.
 * Fields are padded to exact widths: strings are right-padded with spaces, unsigned numbers
 * left-padded with zeros, and signed numbers carry their sign in the last character. Any value too
 * wide for its field throws StringTooLongException. Headers name the target either through
 * getExecutableCode or through an HRProcess found by name or code in the list given to
 * setProcessList.
 */
package com.quatetro.dispatcher.message;

import com.quatetro.dispatcher.utils.Header;
import com.quatetro.io.StringTooLongException;
import com.quatetro.openhr.exception.MessageException;
import com.quatetro.util.TDateUtilities;
import com.quatetro.util.TPrintf;
import com.quatetro.util.TString;
import com.quatetro.util.TStringBuffer;

import java.io.IOException;
import java.io.Writer;
import java.sql.Timestamp;
import java.util.Date;

public abstract class HRMessage extends AbstractHRMessage {
  /**
   * Name of the process used for sending the message.
   */
  private String processName = null;

  /**
   * Non-null only during write; transient keeps the stream out of Java serialization.
   */
  protected transient Writer out = null;

  protected String applicationId;

  protected String instanceId;

  protected String designServerVersion;

  /**
   * The quote character that formatSQL uses to tell quoted text from SQL that should be
   * upper-cased.
   */
  protected char databaseQuote;

  /**
   * The lookup table for getProcess and getProcessFromName. It must be set through setProcessList
   * before any lookup that reaches a loop, since both loops read its length.
   */
  private HRProcess[] processes;

  // Process returned for blank process codes
  private HRProcess processDedicatedToBHR;

  /***************************************************************************/
  // Instance Methods: protected
  /***************************************************************************/

  protected HRMessage() {
    super();
    processDedicatedToBHR = new HRProcess("", "BHR", "XXXXXXXX", "XXXXXXXX");
  }

  /**
   * Same as the no-argument constructor, except that the given executable replaces the fourth
   * HRProcess argument of the blank-code process.
   */
  protected HRMessage(String executable) {
    super();
    processDedicatedToBHR = new HRProcess("", "BHR", "XXXXXXXX", executable);
  }

  protected final void addWhitespaces(int size) throws IOException {

    addChars(' ', size);

  }

  protected final void addBoolean(boolean value) throws IOException {

    addChar(value ? '1' : '0');

  }

  protected final void addChar(char c) throws IOException {
    out.write(c);
  }

  protected final void addChars(char c, int size) throws IOException {
    addChars(out, c, size);
  }

  protected static final void addChars(Writer out, char c, int size) throws IOException {
    for (int i = 0; i < size; i++)
      out.write(c);
  }

  /**
   * Writes a 10-character year-month-day field with zero-padded parts, for example a month of 3 as
   * "03". A null date writes 10 spaces, so the width stays the same.
   */
  protected static final void addDate(Writer out, Date value) throws IOException {
    if (value != null) {

      TDateUtilities.DateStruct dt = new TDateUtilities.DateStruct(value);

      addULong(out, dt.year, 4);
      out.write('-');
      addULong(out, dt.month, 2);
      out.write('-');
      addULong(out, dt.day, 2);

    } else {
      addChars(out, ' ', 10);
    }
  }

  protected final void addDate(java.sql.Date value) throws IOException {
    addDate(out, value);
  }

  /**
   * Writes a 189-character header: transaction and executable in 8 characters each, 171 blanks,
   * then the 2-character message code. If a subclass supplies an executable code, the transaction
   * field is left blank. Otherwise both fields come from an HRProcess, looked up by name when
   * setProcessName was given a non-empty name and by getProcessCode otherwise.
   */
  protected final void addHeaderWithoutInstance(String code) throws IOException {

    String transactionCode = null;

    String executableName = null;

    if (getExecutableCode() == null) {

      // -> process name specified
      //
      HRProcess process = null;

      if (!TString.isEmpty(processName))
        process = getProcessFromName(processName);

      else
        process = getProcess(getProcessCode());

      transactionCode = process.getTransaction();
      executableName = process.getExecutable();

    } else {

      // -> executable specified
      //
      transactionCode = "";
      executableName = getExecutableCode();

    }

    addString(transactionCode, 8);
    addString(executableName, 8);
    addString("", 171);
    addString(code, 2);

  }

  /**
   * Resolves transaction and executable exactly as addHeaderWithoutInstance does, then hands the
   * layout to the three-argument overload.
   */
  protected final void addHeaderWithInstance(String code) throws IOException {

    String transactionCode = null;

    String executableName = null;

    if (getExecutableCode() == null) {

      // -> process name specified
      //
      HRProcess process = null;

      if (!TString.isEmpty(processName))
        process = getProcessFromName(processName);

      else
        process = getProcess(getProcessCode());

      transactionCode = process.getTransaction();
      executableName = process.getExecutable();

    } else {

      // -> executable specified
      //
      transactionCode = "";
      executableName = getExecutableCode();

    }
    addHeaderWithInstance(code, transactionCode, executableName);
  }

  /**
   * Layout: 8 + 8 + 64 blanks + application id (Header.APPLICATION_ID_LENGTH) + 4 blanks +
   * 4-character instance id + 86 blanks + 2-character code. A null id is written as spaces, but an
   * id longer than its field throws StringTooLongException.
   */
  protected void addHeaderWithInstance(String code, String transactionCode, String executableName) throws IOException {
    addString(transactionCode, 8);
    addString(executableName, 8);
    addString("", 64);

    addString(applicationId, Header.APPLICATION_ID_LENGTH);
    addString("", 4);
    addString(instanceId, 4);
    addString("", 86);
    addString(code, 2);
  }

  protected final void addSInt(int value, int size) throws IOException {
    addSLong(value, size);
  }

  protected final void addSLong(long value, int size) throws IOException {
    addSLong(out, value, size);
  }

  /**
   * Example: 123 with size 5 becomes "12C", padded to "0012C"; -120 with size 4 becomes "12Z",
   * padded to "012Z"; 0 becomes "Y".
   */
  protected static final void addSLong(Writer out, long value, int size) throws IOException {
    /** Compute the value signed */

    String s = Long.toString(Math.abs(value));

    // [1,9]--->[A-I] and 0--->Y, or [1,9]--->[J-R] and 0--->Z
    char lastDigit = s.charAt(s.length() - 1);
    if (value >= 0) {
      lastDigit = (lastDigit == '0') ? 'Y' : (char) ((lastDigit - '1') + 'A');

    } else {
      lastDigit = (lastDigit == '0') ? 'Z' : (char) ((lastDigit - '1') + 'J');
    }

    s = s.substring(0, s.length() - 1) + lastDigit;

    // The width check runs after encoding, so the string with its sign letter must fit; leading
    // zeros fill the rest.
    if (s.length() > size) {
      throw new StringTooLongException(s, s.length(), size);
    } else if (s.length() < size) {
      addChars(out, '0', size - s.length());
    }

    out.write(s);
  }

  /**
   * A null string becomes size spaces. Shorter text is right-padded with spaces, so "AB" at size 4
   * gives "AB  ". Longer text throws StringTooLongException before anything is written.
   */
  protected static final void addStr(Writer out, String str, int size) throws IOException {
    if (str == null) {
      addChars(out, ' ', size);
    } else {
      if (str.length() > size) {
        throw new StringTooLongException(str, str.length(), size);
      } else {
        out.write(str);
        if (str.length() < size) {
          addChars(out, ' ', size - str.length());
        }
      }
    }
  }

  /**
   * Writes the text as it is, with no padding and no width check.
   */
  protected final void addString(String str) throws IOException {
    out.write(str);
  }

  protected final void addString(String str, int size) throws IOException {
    addStr(out, str, size);
  }

  protected final void addTS(int d, int m, int y, int h, int n, int s) throws IOException {
    addTS(out, d, m, y, h, n, s);
  }

  /**
   * The arguments arrive as day, month, year but are written year first as a 19-character stamp;
   * for example h=9, n=5, s=0 give the time part "09.05.00".
   */
  protected static final void addTS(Writer out, int d, int m, int y, int h, int n, int s) throws IOException {
    String ts = TPrintf.format("%04d-%02d-%02d-%02d.%02d.%02d", new Object[] { new Integer(y), new Integer(m),
        new Integer(d), new Integer(h), new Integer(n), new Integer(s) });
    out.write(ts);
  }

  /**
   * A null Timestamp becomes 19 spaces, the same width as the stamp written otherwise.
   */
  protected static final void addTS(Writer out, Timestamp value) throws IOException {
    if (value != null) {
      addTSAsLong(out, value.getTime());
    } else {
      addChars(out, ' ', 19);
    }
  }

  protected final void addTS(Timestamp value) throws IOException {
    addTS(out, value);
  }

  protected final void addTSAsLong(long ts) throws IOException {
    addTSAsLong(out, ts);
  }

  protected static final void addTSAsLong(Writer out, long ts) throws IOException {
    TDateUtilities.DateStruct t = new TDateUtilities.DateStruct(ts);
    addTS(out, t.day, t.month, t.year, t.hour, t.minute, t.second);
  }

  protected final void addInteger(int value, int size) throws IOException {
    addULong(value, size);
  }

  protected final void addULong(long value, int size) throws IOException {
    addULong(out, value, size);
  }

  /**
   * Uses the absolute value, so the sign is dropped: -42 at size 4 becomes "0042". More digits
   * than size throws StringTooLongException; fewer are left-padded with zeros.
   */
  public static final void addULong(Writer out, long value, int size) throws IOException {
    /** Compute the value unsigned */
    String s = Long.toString(Math.abs(value));
    if (s.length() > size) {
      throw new StringTooLongException(s, s.length(), size);
    } else if (s.length() < size) {
      addChars(out, '0', size - s.length());
    }

    out.write(s);

  }

  /**
   * Writes the length as a zero-padded number of lengthSize digits, then the text; "abc" with
   * lengthSize 3 gives "003abc". A null string writes only a zero length.
   */
  protected static final void addVarStr(Writer out, String str, int lengthSize) throws IOException {
    if (str == null) {
      addULong(out, 0, lengthSize);
    } else {
      addULong(out, str.length(), lengthSize);
      out.write(str);
    }
  }

  protected final void addVarStr(String str, int lengthSize) throws IOException {
    addVarStr(out, str, lengthSize);
  }

  /**
   * Subclasses supply the matching result object through doCreateResult.
   */
  public final HRResult createResult() {

    return doCreateResult();

  }

  /***************************************************************************/
  // Instance Methods abstract: protected
  /***************************************************************************/

  protected abstract HRResult doCreateResult();

  public abstract void doWrite() throws IOException;

  // Upper-cases everything in the SQL text that is not inside quotes
  protected String formatSQL(String sql) {

    // Each character is appended before the quote test, so a quote character is kept and then
    // flips the state. With quote ', "select 'a' from t" becomes "SELECT 'a' FROM T". A doubled
    // quote flips twice and leaves the state unchanged.
    char quote = getDatabaseQuote();

    boolean inQuotes = false;

    int nChars = sql.length();

    TStringBuffer b = new TStringBuffer(nChars);
    for (int i = 0; i < nChars; i++) {

      char c = sql.charAt(i);

      b.append(inQuotes ? c : Character.toUpperCase(c));

      if (c == quote)
        inQuotes = !inQuotes;

    }

    return b.toString();

  }

  /**
   * For non-V5 servers, {, }, @, [ and ] become markers such as "a{b" -> "a!O!b". For every
   * server, CR LF becomes "!N!" and a tab "!T!", e.g. "x\r\ny" -> "x!N!y".
   */
  protected static final String getEscapeString(String inputString, boolean serverV5) {
    char c, nextChar;
    String returnValue = null;
    StringBuffer result;
    // A null input falls through and is returned as null.
    if (inputString != null) {
      int i, j, slen;
      // result stays null until the first character that needs handling. An input with no such
      // character is returned as the original string.
      result = null;
      slen = inputString.length();
      for (i = 0; i < slen; i++) {
        c = inputString.charAt(i);
        if (i == slen - 1) {
          nextChar = '\0';
        } else {
          nextChar = inputString.charAt(i + 1);
        }
        switch (c) {
          case '{':
            if (!serverV5) {
              c = 'O'; // Opening brace
            }
            break;
          case '}':
            if (!serverV5) {
              c = 'F'; // Closing brace
            }
            break;
          case '@':
            if (!serverV5) {
              c = 'A'; // At
            }
            break;
          case '[':
            if (!serverV5) {
              c = 'C'; // Opening bracket
            }
            break;
          case ']':
            if (!serverV5) {
              c = 'D'; // Closing bracket
            }
            break;
          case '\r':
            if (nextChar == '\n') {
              c = 'N'; // Return line
            }
            break;
          case '\t':
            c = 'T'; // TAB
            break;

          default:
            // Ordinary characters are appended only once a buffer exists; earlier ones are picked
            // up by the prefix copy below.
            if (result != null) {
            	result.append(c);
            }
            continue;
        }

        // On the first special character, the prefix before position i is copied unchanged into
        // the new buffer.
        if (result == null) {
          result = new StringBuffer(256);
          for (j = 0; j < i; j++) {
        	  result.append(inputString.charAt(j));
          }
        }
        if (c == 'N') {

          result.append('!');
          result.append(c);
          result.append('!');

          i++; // takes care of the fact that two _cars_ were just read

        } else {
          // On V5 servers braces, @ and brackets are appended unchanged; only tabs and CR LF pairs
          // get the !X! form there.
          if (serverV5 == false || c == 'T') {
            result.append('!');
            result.append(c);
            result.append('!');
          } else {
            result.append(c);
          }
        }
      }
      if (result != null) {
        returnValue = result.toString();
      }
    }
    if (returnValue == null) {
      returnValue = inputString; // no characters to escape pass in
    }
    return (returnValue);

  }

  /***************************************************************************/
  // Instance Methods: public
  /***************************************************************************/

  public String getExecutableCode() {
    return null;
  }

  public String getProcessCode() {
    return "";
  }

  protected boolean getUseAttributes() {
    return true;
  }

  protected final void setNudoss(int nudoss) throws IOException {
    // Writes the nudoss as a 9-character signed field, with the sign in the last character as
    // addSLong encodes it.
    addSLong(nudoss, 9);
  }

  protected final void setNudossHeader() throws IOException {
    addString("N");
  }

  /**
   * Writes "N" followed by a 4-digit zero-padded count. A count above 9999 throws MessageException
   * after the "N" has already been written.
   */
  protected final void setNudossHeader(int nDossiers) throws IOException {
    setNudossHeader();
    if (nDossiers > 9999) {
      throw new MessageException(TString.format("Too many dossiers (>9999) : %1", TString.toString(nDossiers)));
    }
    addULong(nDossiers, 4);
  }

  /**
   * No "N" marker here, and size is the field width. With size below 6, counts within the
   * 999999 limit can still throw StringTooLongException.
   */
  protected final void setNudossHeader(int nDossiers, int size) throws IOException {
    if (nDossiers > 999999) {
      throw new MessageException(TString.format("Too many dossiers (>999999) : %1", TString.toString(nDossiers)));
    }
    addULong(nDossiers, size);
  }

  /**
   * Set the list of descriptions of the process's ports used for sending the
   * message.
   */
  public void setProcessList(HRProcess[] lsp) {
    processes = lsp;
  }

  public void setProcessName(String processName) {
    this.processName = processName;
  }

  public String getProcessName() {
    return this.processName;
  }

  /**
   * Blank codes return the fixed process built in the constructor without reading the list. Other
   * codes return the first entry whose code equals processCode, or throw IllegalAccessError.
   */
  public HRProcess getProcess(String processCode) {

    // Blank process codes map to the BHR process
    if (TString.isSpace(processCode)) {
      return processDedicatedToBHR;
    }

    for (int i = 0; i < processes.length; i++) {
      if (processes[i].getProcess().equals(processCode)) {
        return processes[i];
      }
    }
    throw new IllegalAccessError("Unknown process code <" + processCode + ">");
  }

  /**
   * Returns the first entry whose process name matches exactly; no match throws
   * IllegalAccessError.
   */
  public HRProcess getProcessFromName(String processName) {

    for (int i = 0; i < processes.length; i++) {
      if (processes[i].getProcessName().equals(processName)) {
        return processes[i];
      }
    }
    throw new IllegalAccessError("Unknown process name <" + processName + ">");
  }

  public void setApplicationId(String s) {

    this.applicationId = s;
  }

  public String getApplicationId() {

    return this.applicationId;
  }

  public void setInstanceId(String s) {

    this.instanceId = s;
  }

  public String getInstanceId() {

    return this.instanceId;
  }

  public String getDesignServerVersion() {

    return this.designServerVersion;
  }

  public void setDesignServerVersion(String s) {

    this.designServerVersion = s;
  }

  public char getDatabaseQuote() {

    return this.databaseQuote;
  }

  public void setDatabaseQuote(char c) {

    databaseQuote = c;
  }

  /***************************************************************************/
  // Object Methods
  /***************************************************************************/

  public final void write(Writer aOut) throws IOException {
    // out is set only for the duration of doWrite, and every instance add helper writes to this
    // field.
    out = aOut;
    doWrite();
    out = null;
  }

}
