/*
 * Base for objects that deliver a reply. handleResponse is final and only delegates to the
 * subclass hook. copy gives subclasses a shared way to stream a reply into a writer while
 * reporting a two-character code or an error marker.
 */
package com.quatetro.dispatcher.response;

import com.quatetro.dispatcher.OPHRSLogger;
import com.quatetro.dispatcher.exception.ReadWriteException;
import com.quatetro.logging.Log;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

import org.apache.commons.io.IOUtils;

public abstract class ResponseHandler {

    /** Logger */
    private static final Log logger = OPHRSLogger.transaction;

    public final void handleResponse() throws ReadWriteException {
        doHandleResponse();
    }

    protected abstract void doHandleResponse() throws ReadWriteException;

    /**
     * Reads 8011-character chunks until end of stream. The code is the first two characters of the
     * first chunk longer than one character. A write failure replaces the code with "WC" plus the
     * error text, and reading continues. A read failure ends the loop with "RP" plus the text.
     * With a null writer the input is drained and null is returned. Both streams are closed in
     * every case.
     */
    protected String copy(Reader reader, Writer writer) throws ReadWriteException {

        char[] buffer = new char[8011];
        int count = 0;
        String messageCode = null;

        if (logger.isDebugEnabled()) {
            logger.debug("Sending reply to client...");
        }

        try {

            while ((count = reader.read(buffer, 0, buffer.length)) >= 0) {
                try {
                    if ((count > 0) && (writer != null)) {
                        writer.write(buffer, 0, count);
                        if (count > 1 && messageCode == null) {
                            messageCode = new String(buffer, 0, 2);
                        }
                    }

                } catch (IOException e) {
                    messageCode = "WC" + e.getMessage();
                    logger.fatal("9015", e, new Object[]{e.getMessage()});
                }
            }

        } catch (IOException e) {
            messageCode = "RP" + e.getMessage();
            logger.fatal("9014", e, new Object[]{e.getMessage()});

        } finally {
            if (reader != null) {
                IOUtils.closeQuietly(reader);
                reader = null;
            }
            if (writer != null) {
                IOUtils.closeQuietly(writer);
                writer = null;
            }
        }

        return messageCode;

    }

}
