package com.quatetro.dispatcher.response;

import com.quatetro.dispatcher.OPHRSLogger;
import com.quatetro.dispatcher.ServiceMessage;
import com.quatetro.dispatcher.exception.ReadWriteException;

import java.io.IOException;
import java.io.Writer;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;

/**
 * Stream response handler.
 * This class provides canonical way to stream on the output of a dispatcher service message
 */
public class StreamResponseHandler extends ResponseHandler {

    /**
     * The writer is taken at construction so that callers can stream through append() or
     * getWriter() before handleResponse(), which only closes it.
     */
    private Writer writer;

    private boolean disposed = false;

    /**
     * Constructor
     * @param serviceMessage dispatcher service message to stream response to
     * @throws IOException if an I/O error occurs
     */
    public StreamResponseHandler(ServiceMessage serviceMessage) throws IOException {
        super();
        Validate.isTrue(serviceMessage != null, "The given message is null");
        this.writer = serviceMessage.getWriter();
    }

    /**
     * Uses the same fixed-width rule as SimpleResponseHandler. It has to be called before the
     * handler is disposed, because the writer is null after that.
     */
    public void append(String value, int length) throws IOException {
        if (value.length() < length) {
            writer.write(StringUtils.rightPad(value, length, ' '));
        } else if (value.length() > length) {
            writer.write(StringUtils.left(value, length));
        } else {
            writer.write(value);
        }
    }

    protected void doHandleResponse() throws ReadWriteException {
        if (!disposed) {
            dispose();
        }
    }

    /**
     * The disposed flag and synchronized make the writer close at most once, even if both
     * handleResponse() and finalize() run. A close error is logged as 2006 and not rethrown.
     */
    private synchronized void dispose() {

        if (!disposed) {

            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    OPHRSLogger.main.error("2006", e, new Object[0]);
                }
                writer = null;
            }
            disposed = true;
        }

    }

    /**
     * {@inheritDoc}
     */
    protected void finalize() throws Throwable {
        super.finalize();
        if (!disposed) {
            dispose();
        }
    }

    /**
     * getter for writer
     * @return writer
     */
    public Writer getWriter() {
        // Returns null once the handler has been disposed.
        return writer;
    }

}
