/*
 * Runnable that wraps a raw message as a ServiceMessage, validates it and passes it to the message
 * dispatcher. The checks run in a fixed order: initialization, known message code, server
 * readiness for dispatcher messages, nature allowed by the receiving server, the optional
 * sender-direction check, then transaction security for non-dispatcher messages. Each rejection
 * writes a system error reply and disposes the message. Any exception disposes it and is logged as
 * fatal.
 */
package com.quatetro.dispatcher;

import com.quatetro.dispatcher.security.CredentialVault;
import com.quatetro.dispatcher.socket.IMessageServer;
import com.quatetro.dispatcher.utils.Configuration;
import com.quatetro.dispatcher.utils.DispatcherUtils;
import com.quatetro.logging.Log;
import com.quatetro.openhr.msg.MessageDescription;
import com.quatetro.util.HRSystemProperty;

import java.io.IOException;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.MDC;

public class MessageProcessor implements Runnable {
    private static final Log logger = OPHRSLogger.main;

    private IMessage message;
    private IMessageServer messageServer;
    private final boolean checkSecurity;

    /**
     * Both message and server are required; checkSecurity turns on the check of the sender
     * direction against the message description.
     */
    public MessageProcessor(final IMessage message, final IMessageServer messageServer, final boolean checkSecurity) {
        super();

        if (message == null) {
            throw new IllegalArgumentException("The given message is null");
        }

        if (messageServer == null) {
            throw new IllegalArgumentException("The given message server is null");
        }

        this.message = message;
        this.messageServer = messageServer;
        this.checkSecurity = checkSecurity;
    }

    public void run() {
        ServiceMessage serviceMessage = null;
        try {
            // Wrapping is done inside the try, so a failure here reaches the fatal log with
            // serviceMessage still null.
            serviceMessage = new ServiceMessage(message, messageServer);

            MDC.put("request.id", serviceMessage.getRequestId());
            MDC.put("client.ip.address", serviceMessage.getClientIpAddress());

            if (logger.isDebugEnabled()) {
                logger.debug("Processing a new message ...");
            }

            // A false return from initialize becomes an exception, so it reaches the fatal log and
            // disposal in the catch.
            if (serviceMessage.initialize()) {
                // Check if we know this message code
                if (!MessageDescription.isValidMessageCode(serviceMessage.getHeader().getMessageCode())) {
                    // Unknown message code
                    sendSystemError(serviceMessage, "UN", "MG", "Unknown message code (" + serviceMessage.getHeader().getMessageCode() + ")");
                    // Each return after an error reply ends the run with the message already
                    // disposed by sendSystemError.
                    return;
                }

                // Reject dispatcher messages other than *STATE while this server hasn't been initialized
                final String serviceName = StringUtils.trim(serviceMessage.getServiceName());
                // Before initialization, *STATE is the only dispatcher message let through: for
                // example *PING gets "not ready", while service messages go on to the later
                // checks.
                if (!OpenHRServer.isInitialized() && serviceMessage.isDispatcherSpecificMessage() && !serviceName.equals("*STATE")) {
                    sendSystemError(serviceMessage, "IN", "IT", "The dispatcher isn't ready yet !");
                    return;
                }

                // Check that the nature of the received message is allowed
                if (!messageServer.isMessageNatureAllowed(serviceMessage.getNature())) {
                    // The allowed natures are decided by the message server that received this
                    // message.
                    sendSystemError(serviceMessage, "SC", "MG", "The received message <" + serviceMessage.getHeader().getMessageCode() + "> can't be processed by this message server for security reasons." +
                                                                " Check the OpenHR client configuration");
                    return;
                }

                if (checkSecurity) {
                    // Server messages must be described as server-sendable, and client messages as
                    // client-sendable; a message that is neither is rejected.
                    if (message.isServerMessage()) {
                        // The message originates from the server
                        // Check if this message can exactly be sent from the OpenHR server
                        if (!serviceMessage.getMessageDescription().isServerMessage()) {
                            sendSystemError(serviceMessage, "IN", "IT", "The received message <" + serviceMessage.getHeader().getMessageCode() + "> can't be sent by the OpenHR server");
                            return;
                        }
                    } else if (message.isClientMessage()) {
                        // The message originates from a client
                        // The security check can be disabled
                        final String securityCheckDisabled = HRSystemProperty.OPENHR_SERVER_DISABLE_SECURITY_CHECK.getValue();
                        // Check if this message can be sent from a client
                        if (!Boolean.parseBoolean(securityCheckDisabled) && !serviceMessage.getMessageDescription().isClientMessage()) {
                            sendSystemError(serviceMessage, "IN", "IT", "The received message <" + serviceMessage.getHeader().getMessageCode() + "> can't be sent by the OpenHR client");
                            return;
                        }
                    } else {
                        sendSystemError(serviceMessage, "IN", "IT", "Unable to determine the sender type of message <" + serviceMessage.getHeader().getMessageCode() + ">. Message processing aborted");
                        return;
                    }
                }

                boolean securitySuccessfullyChecked;
                // Dispatcher messages are marked checked, so dispatch sends them straight to
                // process; other messages are checked by the credential vault against the
                // configured security level.
                if (serviceMessage.isDispatcherSpecificMessage()) {
                    // The messages sent to the Dispatcher are not checked against
                    // the transaction security level
                    serviceMessage.setSecurityChecked(true);
                    // The security has been successfully checked
                    securitySuccessfullyChecked = true;
                } else {
                    // The messages sent to the services need to be checked against the transaction
                    // security level
                    final CredentialVault credentialVault = OpenHRServer.getCredentialVault();
                    final Configuration configuration = OpenHRServer.getConfiguration();
                    securitySuccessfullyChecked = credentialVault.checkMessageSecurity(serviceMessage, configuration.getSecurityLevel());
                }

                if (securitySuccessfullyChecked) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Processing a message <" + serviceMessage.getMessageDescription().getLabel() + "> for service <" + serviceMessage.getServiceName() + "> ...");
                    }

                    final MessageDispatcher messageDispatcher = OpenHRServer.getMessageDispatcher();
                    // dispatch throws IOException for an unknown service after sending its own
                    // reply; the catch then disposes the message.
                    messageDispatcher.dispatch(serviceMessage);
                } else {
                    sendSystemError(serviceMessage, "IN", "IT", "User Message no suitable security level !");
                }
            } else {
                throw new RuntimeException("Unable to initialize message");
            }
        } catch (Exception e) {
            if (serviceMessage != null) {
                serviceMessage.dispose();
            }

            logger.fatal("9012", e, new Object[0]);
        } finally {
            // Cleared in finally, so a later task on the same thread doesn't log with these keys.
            MDC.remove("request.id");
            MDC.remove("client.ip.address");
        }
    }

    /**
     * Writes the error reply with the given function and subfunction codes, then disposes the
     * message, so callers must return right after.
     */
    private void sendSystemError(final ServiceMessage serviceMessage, String function, String subFunction, String message) throws IOException {
        DispatcherUtils.sendSystemError(serviceMessage.getWriter(), function, subFunction, message);
        serviceMessage.dispose();
    }
}
