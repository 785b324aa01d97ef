/*
 * Builds a short dispatcher reply in memory and writes it to the client: the dispatcher response
 * code first, then the accumulated text, after which the client writer is closed.
 */
package com.quatetro.dispatcher.response;

import com.quatetro.dispatcher.ServiceMessage;
import com.quatetro.dispatcher.exception.ReadWriteException;
import com.quatetro.openhr.msg.MessageDescription;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

import org.apache.commons.lang.StringUtils;

public class SimpleResponseHandler extends ResponseHandler {

    private ServiceMessage serviceMessage;

    /**
     * Holds the reply text from the constructor and from append calls until doHandleResponse
     * writes it.
     */
    private StringBuffer buffer = new StringBuffer(1024);

    public SimpleResponseHandler(ServiceMessage serviceMessage, String text) {
        this(serviceMessage);
        if (text != null) {
            buffer.append(text);
        }
    }

    public SimpleResponseHandler(ServiceMessage serviceMessage) {
        super();
        this.serviceMessage = serviceMessage;
    }

    /**
     * Appends value at exactly length characters, padding with spaces or cutting on the right;
     * e.g. length 4 turns "AB" into "AB  " and "ABCDEF" into "ABCD".
     */
    public void append(String value, int length) {
        if (value.length() < length) {
            buffer.append(StringUtils.rightPad(value, length, ' '));
        } else if (value.length() > length) {
            buffer.append(StringUtils.left(value, length));
        } else {
            buffer.append(value);
        }
    }

    protected void doHandleResponse() throws ReadWriteException {

        try {

            Writer writer = null;

            Reader reader = null;

            // Nothing is written when there is no message or it has no writer; a write failure is
            // reported as a ReadWriteException on the client side.
            if (serviceMessage != null) {
                writer = serviceMessage.getWriter();
            }

            if (writer != null) {
                writer.write(MessageDescription.R_DISPATCHER.getCode());
                if (reader != null) {
                    copy(reader, writer);
                } else {
                    writer.write(buffer.toString());
                }
                writer.close();
            }

        } catch (IOException e) {
            throw new ReadWriteException(ReadWriteException.TYPE_WRITE_TO_CLIENT, e.getMessage());
        }

    }

}
