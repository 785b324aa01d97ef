/*
 * Accept loop run on its own thread. It blocks for the next message from the message server and
 * hands each one to a MessageProcessor on the executor, with security checking on, until the
 * thread is interrupted. The request id and client address stay in the log MDC only while the
 * message is being handed off.
 */
package com.quatetro.dispatcher;

import com.quatetro.dispatcher.socket.IMessageServer;
import com.quatetro.logging.Log;
import com.quatetro.wutil.WThread;

import java.net.SocketException;
import java.util.concurrent.Executor;

import org.apache.log4j.MDC;

/**
 * this class is a thread listening to any incoming messages. When a new message is received,
 * it hands it to a MessageProcessor run by the executor.
 */
public class MessageListener extends WThread {
    private static final Log logger = OPHRSLogger.main;

    private IMessageServer server;
    private Executor executor;

    public MessageListener(final String threadName, final IMessageServer server, final Executor executor) {
        setName(threadName);
        this.server = server;
        this.executor = executor;
    }

    public void runThread() {
        IMessage message = null;

        while (!isInterrupted()) {
            try {
                // Reset on each pass, so the catch block only disposes a message received in this
                // pass.
                message = null;
                message = server.waitMessage();

                if (message != null) {
                    MDC.put("request.id", message.getRequestId());
                    MDC.put("client.ip.address", message.getClientIpAddress());

                    if ((message instanceof SimpleMessage) && logger.isDebugEnabled()) {
                        logger.debug("Server <" + server.getPrefix() + "> received a connection from client <" + ((SimpleMessage) message).getClientAddress() + ">");
                    }

                    final MessageProcessor messageProcessor = new MessageProcessor(message, server, true);
                    executor.execute(messageProcessor);
                }
            } catch (final SocketException ignored) {
            } catch (final Exception e) {
                // A failure after receipt, for example from execute, releases the message here.
                // Socket errors skip this and the loop simply waits again.
                if (message != null) {
                    message.dispose();
                }
                logger.fatal("9999", e, new Object[0]);
            } finally {
                MDC.remove("request.id");
                MDC.remove("client.ip.address");
            }

            // Lets other threads run between messages.
            yield();
        }
    }
}
