package com.quatetro.dispatcher;

import com.quatetro.dispatcher.exception.InitializationException;
import com.quatetro.dispatcher.exception.ReadWriteException;
import com.quatetro.dispatcher.response.ResponseHandler;

/**
 * A server process is a server program which will process user messages
 *
 */
public interface IServerProcess {
    /**
     * Starts this server process
     *
     * @throws InitializationException In case of error
     */
    void start() throws InitializationException;

    /**
     * Starts this server process
     *
     * @param transactionCode the transaction code
     * @param userCode        the user code
     * @param password        the password
     * @param newPassword     the new password
     * @throws InitializationException In case of error
     */
    void startWithSecurityEnabled(String transactionCode, String userCode, String password, String newPassword)
            throws InitializationException;

    /**
     * Returns true if this server process is immediately usable, that is without calling the start() method
     * 
     * @return true if this server process is immediately usable
     */
    boolean isImmediatelyUsable();

    /**
     * Returns true if this server process is in a valid state
     *
     * @return true if this server process is in a valid state
     */
    boolean validate();

    /**
     * Process the given user message and returns a ResponseHandler
     *
     * @param message the user message to process
     * @return the response handler associated to the response of the user message
     * @throws ReadWriteException In case of error while reading ahead the message
     */
    ResponseHandler process(ServiceMessage message) throws ReadWriteException;

    /**
     * Stops this process.
     */
    void stop();
}
