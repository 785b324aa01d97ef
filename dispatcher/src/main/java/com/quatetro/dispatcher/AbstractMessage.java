/*
 * Base message that gives each instance a request id at construction and treats any message that
 * is not a server message as a client message.
 */
package com.quatetro.dispatcher;

import org.apache.commons.lang.StringUtils;

public abstract class AbstractMessage implements IMessage {
    private static int nextRequestId = 1;

    protected static synchronized String generateRequestId() {
        // Counter 26 prints as "1a", pads to "0000001a", then uppercases to "0000001A".
        return StringUtils.leftPad(Integer.toString(nextRequestId++, 16), 8, '0').toUpperCase();
    }

    private final String requestId;

    public AbstractMessage() {
        super();
        requestId = generateRequestId();
    }

    // =============================================================================
    // Methods from IMessage
    // =============================================================================

    public final String getRequestId() {
        return requestId;
    }

    public boolean isClientMessage() {
        return !isServerMessage();
    }
}
