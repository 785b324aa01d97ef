package com.quatetro.dispatcher;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

/**
 * Interface representing a user message.
 *
 * @see SimpleMessage
 * @see ServiceMessage
 */
public interface IMessage {
    /**
     * Returns the name of client application which sent this message
     * @return the name of client application which sent this message
     */
    String getClientName();

    /**
     * Returns the IP address of the client who sent this message
     *
     * @return the IP address of the client who sent this message
     */
    String getClientIpAddress();

    /**
     * Returns a reader allowing to read the data inside the message.
     *
     * @return a reader allowing to read the data inside the message.
     * @throws java.io.IOException In case the reader can't be created
     */
    Reader getReader() throws IOException;

    /**
     * Returns a writer allowing to write characters into the message.
     *
     * @return a writer allowing to write characters into the message.
     * @throws java.io.IOException In case the writer can't be created
     */
    Writer getWriter() throws IOException;

    /**
     * Disposes this message. Must be invoked to free up the system resources.
     * It should be invoked from a try-finally statement to allow the release
     * of the system resources
     *
     * Here's the pattern:
     * <pre>
     * ...
     * try {
     *     ...
     * } catch {
     *     ...
     * } finally{
     *     message.dispose();
     * }
     *
     * </pre>
     */
    void dispose();

    /**
     * Returns an identifier which uniquely identifies this message. The request id is composed
     * of 8 hexadecimal digits
     *
     * @return the request id of this message
     */
    String getRequestId();

    /**
     * Returns <code>true</code> if this message has been sent by the OpenHR server, false if not.
     *
     * @return <code>true</code> if this message has been sent by the OpenHR server, false if not.
     */
    boolean isServerMessage();

    /**
     * Returns <code>true</code> if this message has been sent by the OpenHR client, false if not.
     *
     * @return <code>true</code> if this message has been sent by the OpenHR client, false if not.
     */
    boolean isClientMessage();
}
