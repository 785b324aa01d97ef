/*
 * Runs one external service program as a child process and talks to it over a socket supplied
 * later. start builds the command line from the configuration and launches the program. The
 * program's callback socket and reported process ID arrive through setSocket and setProcessId.
 * process needs that socket: it does a letter-and-name handshake, optionally waits for an
 * acknowledgement, then streams the client's message to the program. stop closes the socket, kills
 * the program by its reported ID when one is known, and destroys the launched Process.
 */
package com.quatetro.dispatcher.process;

import com.quatetro.dispatcher.OPHRSLogger;
import com.quatetro.dispatcher.OpenHRServer;
import com.quatetro.dispatcher.ServerProcessManager;
import com.quatetro.dispatcher.ServiceMessage;
import com.quatetro.dispatcher.exception.InitializationException;
import com.quatetro.dispatcher.exception.ReadWriteException;
import com.quatetro.dispatcher.response.ResponseHandler;
import com.quatetro.dispatcher.utils.Configuration;
import com.quatetro.dispatcher.utils.DirectoryManager;
import com.quatetro.dispatcher.utils.DispatcherUtils;
import com.quatetro.logging.Log;
import com.quatetro.util.HRSystemProperty;
import com.quatetro.util.TString;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

public class UnixWindowsServerProcess extends AbstractServerProcess {

    private static final Log logger = OPHRSLogger.transaction;

    /**
     * Supplies the instance ID for logs and the service name and header for the command line, and
     * is attached to the ReadWriteExceptions raised in process.
     */
    private final ServerProcessManager processManager;

    private Process process = null;

    /**
     * Set through setProcessId; stop kills the program by this ID before destroying the handle,
     * and skips that step while it is null.
     */
    private String processId;

    public UnixWindowsServerProcess(ServerProcessManager processManager) {
        super();
        this.processManager = processManager;
    }

    /**
     * Last-resort cleanup: a launched program still referenced when this object is collected is
     * destroyed; stop is the normal path.
     */
    protected void finalize() throws Throwable {
        if (process != null) {
            process.destroy();
        }
    }

    public void stop() {

        if (logger.isDebugEnabled()) {
            logger.debug(String.format("Disposing instance <%s> ...", processManager.getId()));
        }

        // socket is inherited from the superclass; a close failure is only logged, so the process
        // teardown below still runs.
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Error when closing socket", e);
                }
            }
        }

        if (process != null) {

            if (processId != null) {
                try {
                    DispatcherUtils.killProcess(processId);
                    if (logger.isDebugEnabled()) {
                        logger.debug(String.format("Server process with process ID <%s> successfully stopped", processId));
                    }
                } catch (IOException e) {
                }
            }

            // Runs whether the kill by ID succeeded, failed or was skipped, so a launched handle
            // is destroyed once stop reaches this point.
            process.destroy();

        }

        if (logger.isDebugEnabled()) {
            logger.debug(String.format("Instance <%s> successfully terminated", processManager.getId()));
        }

    }

    /**
     * The program is started as {@link #start()} does: the credentials are not handed to it.
     */
    public void startWithSecurityEnabled(String transactionCode, String userId, String nowPassword, String newPassword) throws InitializationException {
        start();
    }

    /**
     * Builds the argument array from five parts. It starts with the executable setting, with every
     * '%' replaced by the service name and split on whitespace. Then come the manager's header,
     * the callback address, the port, and one comma-separated option string. For executable
     * "bin/hrd %" and service PAY, the first tokens are "bin/hrd" and "PAY".
     */
    private String[] getCommandLineTokens() {

        Configuration configuration = OpenHRServer.getConfiguration();

        String executableName = configuration.getExecutableName();

        // This is called before start's try block, so a missing executable setting reaches the
        // caller as an unchecked exception, not as an InitializationException.
        if (executableName == null) {
            throw new RuntimeException(String.format("Unable to find property '%s' in configuration file", "hr_design.executable"));
        }

        List<String> tokens = new ArrayList<String>();

        tokens.addAll(Arrays.asList(StringUtils.split(StringUtils.replace(executableName, "%", processManager.getServiceName()))));
        tokens.add(processManager.getHeader());
        tokens.add(configuration.getDesignServerCallbackAddress());
        tokens.add(Integer.toString(configuration.getPort()));

        // All options travel as a single token of key=value pairs; the trace file pattern is added
        // only when configured.
        StringBuffer buffer = new StringBuffer(256)
            .append("logdir=").append(DirectoryManager.getLogDirName())
            .append(",trace=").append(TString.toString(OpenHRServer.getConfiguration().isTraceEnabled()))
            .append(",debug=").append(TString.toString(OpenHRServer.getConfiguration().isDebugEnabled()))
            .append(",chrono=").append(TString.toString(OpenHRServer.getConfiguration().isTimeMeasureEnabled()))
            .append(",client=").append(TString.toString(OpenHRServer.getConfiguration().getClientName()));

        if (OpenHRServer.getConfiguration().getTraceFileNamePattern() != null) {
            buffer.append(",tracefilenamepattern=");
            buffer.append(OpenHRServer.getConfiguration().getTraceFileNamePattern());
        }

        tokens.add(buffer.toString());

        return tokens.toArray(new String[tokens.size()]);

    }

    /**
     * The token array is passed to exec, and the joined line only feeds log messages, so arguments
     * are not split again on whitespace. Failures other than InitializationException are logged
     * with code 9008 and rethrown as an InitializationException carrying only the original
     * message.
     */
    public void start() throws InitializationException {

        String[] tokens = getCommandLineTokens();

        String commandLine = StringUtils.join(tokens, ' ');

        try {

            if (logger.isDebugEnabled()) {
                logger.debug(String.format("Starting new server process with command line: %s", commandLine));
            }

            process = Runtime.getRuntime().exec(tokens);

            if (process == null) {
                logger.fatal(
                    "9008",
                    new Object[]{String.format("Unable to create server process from command line <%s>", commandLine)});
                throw new InitializationException("Unable to create server process from command line");
            }

            if (logger.isDebugEnabled()) {
                logger.debug("Successfully started server process from command line");
            }

        } catch (InitializationException e) {
            // Rethrown unchanged so the null-process case is not logged a second time by the
            // generic handler below.
            throw e;
        } catch (Exception e) {
            logger.fatal("9008", new Object[]{String.format("Unable to create server process from command line <%s>", commandLine)});
            throw new InitializationException(e.getMessage());
        }

    }

    public boolean isImmediatelyUsable() {
        return false;
    }

    public boolean validate() {
        return true;
    }

    /**
     * Works in three steps: handshake, optional acknowledgement, message body. Each failure
     * becomes a ReadWriteException tied to the manager, and a null socket is refused. It returns
     * null, so the caller gets no response handler from here.
     */
    public ResponseHandler process(ServiceMessage msg) throws ReadWriteException {

        if (socket != null) {

            // Padded on the left with '0' to 15 characters, e.g. "ACME" becomes "00000000000ACME";
            // longer names are sent unchanged.
            String clientname = StringUtils.leftPad(msg.getClientName(), 15, '0');

            int randomLetter = pickLetter();

            // send name and check code
            try {

                if (logger.isDebugEnabled()) {
                    logger.debug("Initializing connection with server process ...");
                }

                Writer writer = getWriter();
                writer.write(randomLetter);
                writer.write(clientname);
                writer.close();

            } catch (IOException e) {
                throw new ReadWriteException(ReadWriteException.TYPE_WRITE_TO_PROCESS, String.format("Error when sending check code: %s", e.getMessage()), processManager);
            }

            // read check code and flag to validate socket
            if (HRSystemProperty.OPENHR_SERVER_SKIP_BHR_PING.isFalse()) {
                try {

                    Reader reader = getReader();

                    int readLetter = reader.read();

                    char[] checkBytes = new char[4];
                    reader.read(checkBytes, 0, 4);
                    String checkString = new String(checkBytes);

                    reader.close();

                    if (readLetter != randomLetter || !checkString.equals("*OK*")) {
                        throw new ReadWriteException(ReadWriteException.TYPE_WRITE_TO_PROCESS, "Unable to get acknowledgement from server process", processManager);
                    }

                } catch (IOException e) {
                    throw new ReadWriteException(ReadWriteException.TYPE_WRITE_TO_PROCESS, String.format("Unable to get acknowledgement from server process: %s", e.getMessage()), processManager);
                }
            }

            Reader reader = null;
            Writer writer = null;

            // send rest of the message
            try {

                reader = msg.getReader();
                writer = getWriter();

                // Copies the body until the message reader ends; both streams are closed in the
                // finally block even when copying fails.
                IOUtils.copy(reader, writer);

            } catch (IOException e) {
                throw new ReadWriteException(ReadWriteException.TYPE_READ_FROM_CLIENT, e.getMessage(), processManager);

            } finally {
                if (reader != null) {
                    IOUtils.closeQuietly(reader);
                }
                if (writer != null) {
                    IOUtils.closeQuietly(writer);
                }
            }

            return null;

        } else {
            throw new ReadWriteException(ReadWriteException.TYPE_WRITE_TO_PROCESS, "Unable to send message to server process because no socket is available", processManager);
        }

    }

    /**
     * Math.random() times 26 truncates to 0..25, so the result is 65..90; e.g. 0.5 gives 13, then
     * 78, the letter 'N'.
     */
    private int pickLetter() {
        return 65 + (byte) (Math.random() * 26.0); // letter between 'A' and 'Z'
    }

    public void setProcessId(String processId) {
        this.processId = processId;
    }

    /**
     * A null socket marks the program as released; both cases are stored, and only the log message
     * differs.
     */
    public void setSocket(Socket socket) {

        if (socket == null) {
            if (logger.isDebugEnabled()) {
                logger.debug("Server process released");
            }
        } else {
            if (logger.isDebugEnabled()) {
                logger.debug(String.format("Service program associated to client <%s>", socket.getInetAddress()));
            }
        }

        this.socket = socket;

    }

}
