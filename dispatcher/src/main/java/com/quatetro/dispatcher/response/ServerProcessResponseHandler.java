/*
 * Handles a connection a service program opens back to the dispatcher. It reads a one-character
 * message type and a fixed-length header. From the header's service name and hexadecimal unique ID
 * it finds the QueueingService and its ServerProcessManager, and marks that manager as called
 * back. Depending on the type, it records the program's process ID, binds the socket so a waiting
 * message is sent or the manager released, or streams the program's reply to the client. The
 * client address and request ID are put in the logging context and removed on exit.
 */
package com.quatetro.dispatcher.response;

import com.quatetro.dispatcher.IServiceLocator;
import com.quatetro.dispatcher.OPHRSLogger;
import com.quatetro.dispatcher.OpenHRServer;
import com.quatetro.dispatcher.ServerProcessManager;
import com.quatetro.dispatcher.ServiceMessage;
import com.quatetro.dispatcher.exception.ReadWriteException;
import com.quatetro.dispatcher.service.QueueingService;
import com.quatetro.dispatcher.utils.DispatcherUtils;
import com.quatetro.io.SocketBlockReader;
import com.quatetro.logging.Log;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.Socket;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.MDC;

public class ServerProcessResponseHandler extends ResponseHandler {
    /** Type of message indicating that the server process wants to send a response to his client */
    private static final char TYPE_RESPONSE_TO_CLIENT = '0';

    /** Type of message indicating that the server process wants to communicate with the dispatcher in order to assign process ID of service program */
    private static final char TYPE_SOCKET_CONNECTION_WITH_PROCESS_ID = 'I';

    /** Type of message indicating that the server process wants to communicate with the dispatcher in order to be assigned to a service program */
    private static final char TYPE_SOCKET_CONNECTION = 'C';

    /** Logger */
    private static final Log logger = OPHRSLogger.transaction;

    /** Socket */
    private Socket socket;

    /** Message service locator */
    private IServiceLocator serviceLocator;

    /**
     * Constructor
     * @param socket socket on which the response has been made
     * @param serviceLocator message service locator
     */
    public ServerProcessResponseHandler(Socket socket, IServiceLocator serviceLocator) {
        super();
        if (socket == null) {
            throw new IllegalArgumentException("The given socket is null");
        }
        if (serviceLocator == null) {
            throw new IllegalArgumentException("The given message service locator is null");
        }
        this.socket = socket;
        this.serviceLocator = serviceLocator;
    }

    /**
     * Uses the configured encoding, or the platform default when none is defined. This one reader
     * serves type, header and body, so they must be consumed in that order.
     */
    private Reader getReader() throws IOException {
        if (OpenHRServer.getConfiguration().isEncodingDefined()) {
            return new InputStreamReader(socket.getInputStream(), OpenHRServer.getConfiguration().getEncoding());
        } else {
            return new InputStreamReader(socket.getInputStream());
        }
    }

    protected void doHandleResponse() throws ReadWriteException {

        try {

            Reader reader;
            int messageType;
            String header;
            SocketBlockReader blockReader;

            /* Get response from server process */

            try {

                /* Get exchange reader */
                reader = getReader();

                /* Get message type */
                messageType = getMessageType(reader);
                if (logger.isDebugEnabled()) {
                    switch (messageType) {
                        case ServerProcessResponseHandler.TYPE_RESPONSE_TO_CLIENT:
                            logger.debug("Receiving a response-to-client message ...");
                            break;
                        case ServerProcessResponseHandler.TYPE_SOCKET_CONNECTION:
                            logger.debug("HR Design server is calling back the OpenHR server ...");
                            break;
                        case ServerProcessResponseHandler.TYPE_SOCKET_CONNECTION_WITH_PROCESS_ID:
                            logger.debug("Receiving ID associated to running instance of service ...");
                            break;
                        default:
                            logger.debug("HR Design server sent an unknown message type <" + messageType + ">");
                            break;
                    }
                }

                /* Get header */
                header = getMessageHeader(reader);

                // Wraps the same character reader, so it only sees what follows the header; it
                // carries the response-to-client body.
                blockReader = new SocketBlockReader(reader);

            } catch (IOException e) {
                // No manager has been identified yet, so a failure before the header is complete
                // closes the socket directly.
                IOUtils.closeQuietly(socket);
                throw new ReadWriteException(ReadWriteException.TYPE_READ_FROM_PROCESS, e.getMessage());

            }

            ServerProcessManager processManager;

            /* Look up the instance of service that sent the response */

            try {

                if (logger.isDebugEnabled()) {
                    logger.debug("Looking for the instance of service which sent the initial message ...");
                }

                /* Get name of the service which sent the response */
                String serviceName = getServiceName(header);

                /* Get the service that sent the response */
                QueueingService queueingService = (QueueingService) serviceLocator.lookup(serviceName);
                if (queueingService == null) {
                    throw new Exception("Unable to find service from service's name <" + serviceName + ">");
                }

                /* Get process unid from response's header */
                int processUniqueId = getProcessUnid(header);

                /* Get service program that sent the response */
                processManager = queueingService.getProcessManagerByUniqueId(processUniqueId);
                if (processManager == null) {
                    logger.fatal(
                        "9018",
                        new Object[]{Integer.toString(processUniqueId), queueingService.getServiceName()});
                    throw new Exception("Unable to find the instance of service that sent the message");
                }

                if (logger.isDebugEnabled()) {
                    logger.debug("Found instance <" + processManager.getId() + ">");
                }

                // put client IP address and request ID in MDC
                if (processManager.getMessage() != null) {
                    MDC.put("client.ip.address", processManager.getMessage().getClientIpAddress());
                    MDC.put("request.id", processManager.getMessage().getRequestId());
                }

                /* Notify service program that the response is available */
                synchronized (processManager) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Notifying manager ...");
                    }
                    processManager.setCalledBack(true);
                }

            } catch (Exception e) {
                // Every lookup failure collapses to a null manager, handled just below, and is
                // logged with the raw header. This includes an unknown service, a failed cast, a
                // malformed unique ID and an unmatched manager.
                logger.fatal("9020", new Object[]{header});
                processManager = null;
            }

            ServiceMessage serviceMessage = null;

            // Without a manager, the socket and both readers are closed and the failure is
            // reported as a write to the client.
            if (processManager == null) {
                closeQuietly(reader, blockReader);
                throw new ReadWriteException(
                    ReadWriteException.TYPE_WRITE_TO_CLIENT,
                    "The instance of service that sent  the message doesn't exist any more");
            }

            serviceMessage = processManager.getMessage();

            switch (messageType) {

                case ServerProcessResponseHandler.TYPE_SOCKET_CONNECTION_WITH_PROCESS_ID:

                    // Reads an ID written as <id>, e.g. "<4711>" yields 4711. Nothing is collected
                    // unless the first character is '<', and collection stops at '>' or end of
                    // stream. A blank result leaves the manager's process ID unchanged.
                    StringBuffer buffer = new StringBuffer(10);

                    try {

                        int c = reader.read();
                        if (c == '<') {
                            c = reader.read();
                            while (c != -1 && c != '>') {
                                buffer.append((char) c);
                                c = reader.read();
                            }
                        }

                    } catch (IOException e) {
                    }

                    String processId = buffer.toString();
                    if (!StringUtils.isBlank(processId)) {
                        if (logger.isDebugEnabled()) {
                            logger.debug("Instance <" + processManager.getId() + "> associated to ID <" + processId + ">");
                        }
                        processManager.setProcessId(processId);
                    }

                    // Both branches bind the socket to the manager; a pending message is then sent
                    // over it, otherwise the manager is released.
                    if (serviceMessage != null) {
                        processManager.bind(socket);
                        processManager.send();
                    } else {
                        processManager.bind(socket);
                        processManager.release();
                    }

                    break;

                case ServerProcessResponseHandler.TYPE_RESPONSE_TO_CLIENT:

                    String returnCode = null;

                    try {
                        // copy returns the reply's first two characters or an error marker. "WC"
                        // means writing to the client failed and "RP" means reading from the
                        // program failed; either one closes everything and is rethrown with the
                        // manager attached.
                        returnCode = copy(blockReader, serviceMessage.getWriter());
                    } catch (IOException e) {
                    }

                    if (returnCode != null && returnCode.startsWith("WC")) {
                        closeQuietly(reader, blockReader);
                        throw new ReadWriteException(
                            ReadWriteException.TYPE_WRITE_TO_CLIENT,
                            returnCode,
                            processManager);
                    }

                    if (returnCode != null && returnCode.startsWith("RP")) {
                        closeQuietly(reader, blockReader);
                        throw new ReadWriteException(ReadWriteException.TYPE_READ_FROM_PROCESS, returnCode, processManager);
                    }

                    // A manager that is not immediately usable is released and the connection
                    // closed here; otherwise the socket stays open.
                    if (!processManager.isImmediatelyUsable()) {
                        processManager.release();
                        closeQuietly(reader, blockReader);
                    }

                    // clear MDC
                    MDC.remove("request.id");
                    MDC.remove("client.ip.address");

                    // dispose message
                    try {
                        serviceMessage.dispose();
                    } catch (Exception e) {
                    }

                    break;

                case ServerProcessResponseHandler.TYPE_SOCKET_CONNECTION:

                    // A plain callback carries no process ID; the socket is bound, then a waiting
                    // message is sent or the manager released when none is queued.
                    processManager.bind(socket);
                    if (serviceMessage != null) {
                        processManager.send();
                    } else {
                        processManager.release();
                    }

                    break;

                default:
                    // The unknown type is logged as its numeric value, e.g. 65 for 'A', before the
                    // connection is closed.
                    logger.fatal("9021", new Object[]{Integer.toString(messageType)});
                    closeQuietly(reader, blockReader);
                    throw new ReadWriteException(
                        ReadWriteException.TYPE_READ_FROM_PROCESS,
                        "Invalid type of message returned by server process (" + Integer.toString(messageType) + ")");
            }

        } finally {
            // log4j's MDC is per thread, so both keys are removed on every exit, including
            // exceptions, to keep them out of later work on this thread.
            MDC.remove("request.id");
            MDC.remove("client.ip.address");
        }

    }

    /**
     * Closes the socket first, ignoring any error, then both readers quietly; used by the paths
     * that abandon the connection after the header was read.
     */
    private void closeQuietly(Reader reader, SocketBlockReader blockReader) {
        try {
            socket.close();
        } catch (Exception e) {
        }
        IOUtils.closeQuietly(reader);
        IOUtils.closeQuietly(blockReader);
    }

    /**
     * A single read may return fewer characters than asked, so it loops until exactly
     * MESSAGE_HEADER_LENGTH characters are in hand. End of stream before that fails with an
     * IOException.
     */
    private String getMessageHeader(Reader reader) throws IOException {

        char[] arrayOfChars = new char[DispatcherUtils.MESSAGE_HEADER_LENGTH];

        int characterCount = 0;
        int totalCharacterCount = 0;

        while (totalCharacterCount < DispatcherUtils.MESSAGE_HEADER_LENGTH) {
            characterCount = reader.read(arrayOfChars, totalCharacterCount, DispatcherUtils.MESSAGE_HEADER_LENGTH - totalCharacterCount);
            if (characterCount < 0) {
                throw new IOException("Unable to read response's header");
            }
            totalCharacterCount += characterCount;
        }

        return new String(arrayOfChars);

    }

    /**
     * Waits for a first character that is neither end of stream nor NUL. Each miss sleeps 100 ms,
     * for at most 99 attempts (about 9.9 seconds), before failing.
     */
    private int getMessageType(Reader reader) throws IOException {
        int retryCount = 0;
        int character = 0;
        while (character <= 0 && retryCount < 99) {
            character = reader.read();
            if (character <= 0) {
                try {
                    Thread.sleep(100);
                } catch (java.lang.InterruptedException e) {
                }
                retryCount++;
            }
        }
        if (character <= 0) {
            throw new IOException("Unable to read HR Design's response's type");
        }
        return character;
    }

    /**
     * Header characters 0 to 7 hold the service name padded with '*'; e.g. "PAY*****" becomes
     * "PAY".
     */
    private String getServiceName(String header) {
        return StringUtils.replaceChars(header.substring(0, 8), '*', ' ').trim();
    }

    /**
     * Characters 8 to 15 hold the unique ID in hexadecimal, e.g. "0000001A" is 26. Non-hex text
     * throws NumberFormatException, which doHandleResponse treats as a lookup failure.
     */
    private int getProcessUnid(String header) {
        return Integer.parseInt(header.substring(8, 16), 16);
    }

}
