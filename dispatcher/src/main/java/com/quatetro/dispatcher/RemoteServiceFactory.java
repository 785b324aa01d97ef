/*
 * Accepts connections from server processes on a shared listening socket and passes each accepted
 * socket to a response handler, and creates a queueing service for every message that is not
 * dispatcher-specific. The socket, listener threads and trace file exist only when no
 * transactional monitor is configured. Otherwise nothing is opened and the thread count is zero.
 * The listener threads share an active-thread counter, two response counters and a sample
 * recorder, and trace() reads these to write one pipe-delimited row per call. stop() interrupts
 * the listeners and then closes the socket, which ends their blocked accepts.
 */
package com.quatetro.dispatcher;

import com.quatetro.dispatcher.exception.InitializationException;
import com.quatetro.dispatcher.exception.ReadWriteException;
import com.quatetro.dispatcher.metrology.Sample;
import com.quatetro.dispatcher.metrology.SampleUtils;
import com.quatetro.dispatcher.metrology.SimpleDataRecorder;
import com.quatetro.dispatcher.response.ResponseHandler;
import com.quatetro.dispatcher.response.ServerProcessResponseHandler;
import com.quatetro.dispatcher.service.QueueingService;
import com.quatetro.dispatcher.trace.Trace;
import com.quatetro.dispatcher.utils.Configuration;
import com.quatetro.dispatcher.utils.DirectoryManager;
import com.quatetro.dispatcher.utils.DispatcherUtils;
import com.quatetro.logging.Log;
import com.quatetro.wutil.WThread;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang.StringUtils;

/**
 * Remote service factory
 */
public class RemoteServiceFactory implements IServiceFactory {

      /** Sample recorder */
      private final SimpleDataRecorder dataRecorder = new SimpleDataRecorder();
      /** Response count */
      private final AtomicInteger responseCount = new AtomicInteger(0);
      /** Total response count */
      private final AtomicInteger totalResponseCount = new AtomicInteger(0);
      /** Trace file */
      private Trace trace;
      /** Log header flag */
      private final AtomicBoolean logHeader = new AtomicBoolean(true);
      /** Date format */
      private final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSSS");
      /** Thread count */
      private final int threadCount;

      /** Logger */
      private static final Log logger = OPHRSLogger.hrdesign;

      /** Server socket */
      private ServerSocket serverSocket = null;

      /** Service locator */
      private final IServiceLocator serviceLocator;

      /** Response listener list */
      private final List<ResponseListener> responseListeners = new ArrayList<ResponseListener>();

      /**
       * Constructor (initializes the factory)
       * @param serviceLocator The service locator instance
       * @exception InitializationException Thrown if a problem occurs
       */
      public RemoteServiceFactory(final IServiceLocator serviceLocator) throws InitializationException {
            this.serviceLocator = serviceLocator;
            final Configuration configuration = OpenHRServer.getConfiguration();

            if (!configuration.isTransactionalMonitorDefined()) {
                  try {
                        // The backlog allows 50 pending connections, and the socket binds only to
                        // the configured design server address, not to every interface.
                        serverSocket =
                                    new ServerSocket(configuration.getPort(), 50, InetAddress
                                                .getByName(configuration.getDesignServerAddress()));
                  } catch (IOException e) {
                        // No listener thread has been started when this is thrown, so a failed
                        // bind leaves no running threads behind.
                        throw new InitializationException(String.format(
                                                    "Error when initializing ServerSocket on host:port <%s:%s>",
                                                    configuration.getDesignServerAddress(),
                                                    Integer.toString(configuration.getPort())), e);
                  }

                  // threadCount is final, so each branch of the monitor check must assign it
                  // exactly once.
                  this.threadCount = configuration.getProgramThreadCount();

                  // Each listener decrements this before blocking in accept and increments it
                  // after a connection arrives. Its value is therefore the number of listeners not
                  // waiting for a connection. For example, with 4 threads all waiting it reads 0,
                  // and when one accepts it reads 1.
                  final AtomicInteger activeCount = new AtomicInteger(threadCount);

                  for (int i = 0; i < threadCount; i++) {
                        final ResponseListener responseListener = new ResponseListener(activeCount);

                        // Threads are named ResponseListener-0 up to
                        // ResponseListener-(threadCount-1).
                        responseListener.setName(String.format("ResponseListener-%s", Integer.toString(i)));
                        // Listeners start before the trace exists. Until the next assignment,
                        // isTraceStarted sees a null trace and returns false, so nothing is
                        // recorded.
                        responseListener.start();
                        responseListeners.add(responseListener);
                  }

                  trace =
                              new Trace(new File(DirectoryManager.getLogDirName(), "response-listeners.trace"),
                                          true);
            } else {
                  // The trace stays null in this branch, so the trace methods do nothing and
                  // trace() returns at once.
                  this.threadCount = 0;
            }

      }

      /**
       * Identifies if the service can handle a service message
       * @param serviceMessage The service message
       * @return true if the factory can handle the service message
       */
      @Override
      public boolean canHandle(final ServiceMessage serviceMessage) {
            return !serviceMessage.isDispatcherSpecificMessage();
      }

      /**
       * Service creation
       * @param serviceName The service name
       * @param configuration The dispatcher configuration
       * @return The service
       */
      @Override
      public IDispatcherService createService(final String serviceName,
                  final org.apache.commons.configuration.Configuration configuration) {
            return new QueueingService(serviceName, configuration);
      }

      /**
       * Gets the description of the factory
       * @return The description
       */
      @Override
      public String getDescription() {
            return "RemoteServiceFactory";
      }

      /**
       * Stop the factory and release the service resources
       * @exception Exception Thrown if a problem occurs
       */
      @Override
      public synchronized void stop() throws Exception {
            // Removing through the iterator leaves the list empty, so a second stop() interrupts
            // nothing.
            final Iterator<ResponseListener> iter = responseListeners.iterator();

            while (iter.hasNext()) {
                  iter.next().interrupt();
                  iter.remove();
            }

            if (serverSocket != null) {
                  // Interrupting alone does not release a thread blocked in accept. Closing the
                  // socket makes those accepts throw SocketException, which waitReply ignores, and
                  // the run loop then sees the interrupt flag and exits.
                  serverSocket.close();
                  serverSocket = null;
            }
      }

      /**
       * Identifies if trace is started
       * @return true if trace is started
       */
      public final boolean isTraceStarted() {
            return trace != null && trace.isStarted();
      }

      /**
       * Starts the trace
       */
      public final void startTrace() {
            // A trace exists only when no transactional monitor is defined; without one there is
            // nothing to start, stop or write.
            if (trace != null) trace.start();
      }

      /**
       * Stops the trace
       */
      public final void stopTrace() {
            if (trace != null) trace.stop();
      }

      /**
       * Traces the data recorder values
       */
      public void trace() {
            if (trace == null) return;
            // compareAndSet lets exactly one call write the header line, even if trace() runs on
            // several threads at once.
            if (logHeader.compareAndSet(true, false)) {
                  final StringBuilder builder = new StringBuilder(256);

                  builder.append("|");
                  // Both the first and second columns are labelled Timestamp. The first holds
                  // epoch milliseconds and the second holds the formatted date. The header widths
                  // match the padding used for each data row.
                  builder.append(StringUtils.center("Timestamp", 13));
                  builder.append("|");
                  builder.append(StringUtils.center("Timestamp", 24));
                  builder.append("|");
                  builder.append(StringUtils.center("Thread min", 10));
                  builder.append("|");
                  builder.append(StringUtils.center("Thread max", 10));
                  builder.append("|");
                  builder.append(StringUtils.center("Thread mean", 11));
                  builder.append("|");
                  builder.append(StringUtils.center("Thread count", 12));
                  builder.append("|");
                  builder.append(StringUtils.center("Responses", 9));
                  builder.append("|");
                  builder.append(StringUtils.center("Total responses", 15));
                  builder.append("|");

                  trace.trace(builder.toString());
            }

            // flush hands back the active-listener samples recorded since the previous call, so
            // each row covers only the interval since the last one.
            final List<Sample> samples = dataRecorder.flush();
            final DecimalFormat decimalFormat = new DecimalFormat("###########0.00");
            final DecimalFormat format = new DecimalFormat("#######################0");

            final Date date = new Date();
            // The counters are read once, so the printed value and the later subtraction use the
            // same number.
            final int count = responseCount.get();
            final int total = totalResponseCount.get();

            final StringBuilder builder = new StringBuilder(256);

            builder.append("|");
            // leftPad only adds padding and never truncates, so a value longer than the width
            // makes the column wider.
            builder.append(StringUtils.leftPad(format.format(date.getTime()), 13));
            builder.append("|");
            builder.append(dateFormat.format(date));
            builder.append("|");
            // Min, max and mean are taken over the active-listener counts that the listeners
            // recorded while the trace was started.
            builder.append(StringUtils.leftPad(format.format(SampleUtils.min(samples)), 10));
            builder.append("|");
            builder.append(StringUtils.leftPad(format.format(SampleUtils.max(samples)), 10));
            builder.append("|");
            builder.append(StringUtils.leftPad(decimalFormat.format(SampleUtils.temporalMean(samples)), 11));
            builder.append("|");
            builder.append(StringUtils.leftPad(Integer.toString(threadCount), 12));
            builder.append("|");
            builder.append(StringUtils.leftPad(Integer.toString(count), 9));
            builder.append("|");
            builder.append(StringUtils.leftPad(Integer.toString(total), 15));
            builder.append("|");

            // Subtracting the snapshot instead of resetting to zero keeps responses that arrived
            // during formatting. For example, if 5 is read and 2 more arrive, the counter goes
            // from 7 to 2, and those 2 appear in the next row.
            responseCount.addAndGet(-count);
            trace.trace(builder.toString());
            trace.flush();
      }

      /**
       * Response listener
       */
      private class ResponseListener extends WThread {

            /** Active thread count */
            private final AtomicInteger activeCount;

            /**
             * Constructor
             * @param activeCount The active response listener count
             */
            private ResponseListener(final AtomicInteger activeCount) {
                  this.activeCount = activeCount;
            }

            /**
             * Waits for responses until the thread is interrupted
             */
            @Override
            public void runThread() {
                  // Each pass handles at most one connection, and the loop stops only once the
                  // interrupt flag is set.
                  while (!this.isInterrupted()) {
                        waitReply();
                        this.yield();
                  }
            }

            /**
             * Handles an exception and free all resource linked to the process that cause the exception
             * @param processManager The process manager
             * @param function The function that raised the exception
             * @param subFunction The subfunction that raised the exception
             * @param text The exception text
             */
            private void handleException(final ServerProcessManager processManager, final String function,
                        final String subFunction, final String text) {
                  // Without a process manager there is no process to release and no message to
                  // answer, so only the warning code is logged.
                  if (processManager == null) {
                        logger.warn("2004");
                        return;
                  }

                  // The message is captured before it is cleared from the manager, so the error
                  // can still be written to its writer afterwards.
                  final ServiceMessage message = processManager.getMessage();
                  final QueueingService queueingService = processManager.getQueueingService();

                  try {
                        // The steps run in order: detach the message, evict the manager from its
                        // service pool, then deactivate it. A failure in any step is swallowed,
                        // and the finally block still sends the system error.
                        processManager.setMessage(null);
                        queueingService.evictFromPool(processManager);
                        processManager.desactivate("");
                  } catch (Exception e) {
                        // Swallow exception
                  } finally {
                        if (message != null) {
                              // The error goes to the caller only when a message was attached to
                              // the process.
                              DispatcherUtils.sendSystemError(message.getWriter(), function, subFunction, text);
                        }
                  }
            }

            /**
             * Waits until a response is sent on the server socket and handles it
             */
            private void waitReply() {
                  if (logger.isDebugEnabled()) {
                        logger.debug("Waiting for connections ...");
                  }

                  try {
                        // The decrement happens before the blocking accept, so while the thread
                        // waits it is not counted as active.
                        final int remaining = activeCount.decrementAndGet();

                        if (isTraceStarted()) {
                              dataRecorder.record(remaining);
                        }

                        final Socket socket = serverSocket.accept();

                        // The counters increase as soon as a connection is accepted, so responses
                        // that later fail are counted as well.
                        responseCount.incrementAndGet();
                        totalResponseCount.incrementAndGet();

                        final int current = activeCount.incrementAndGet();

                        if (isTraceStarted()) {
                              dataRecorder.record(current);
                        }

                        // The reported JVM version string is compared lexically against 1.3.0 to
                        // decide whether keep-alive is enabled.
                        if (DispatcherUtils.getJavaVirtualMachineVersion().compareTo("1.3.0") >= 0) {
                              socket.setKeepAlive(true);
                        }

                        // Disabling Nagle's algorithm sends small replies at once instead of
                        // buffering them.
                        socket.setTcpNoDelay(true);

                        if (logger.isDebugEnabled()) {
                              logger.debug("Receiving response from HR Design server ...");
                        }

                        // Process the response sent by the server process
                        final ResponseHandler responseHandler =
                                    new ServerProcessResponseHandler(socket, serviceLocator);

                        // The handler reads the response and routes it through the service
                        // locator. Read or write failures surface as ReadWriteException, which
                        // carries the process manager and the direction of the failure.
                        responseHandler.handleResponse();
                  } catch (ReadWriteException e) {
                        // The process is cleaned up and the caller notified before logging, and
                        // the direction flags then choose the log severity.
                        handleException(e.getProcessManager(), e.getFunction(), e.getSubFunction(),
                                    e.getMessage());

                        if (e.isWriteToProcess()) {
                              logger.fatal(e.getMessageID(), e);
                        } else if (e.isReadFromProcess()) {
                              // After server initialisation, a process-read error whose message
                              // starts with 98 is logged only at debug level on the service
                              // logger.
                              if (OpenHRServer.isInitialized() && e.getMessage().startsWith("98")) {
                                    OPHRSLogger.service.debug("[" + e.getMessageID() + "]" + e.getMessage());
                              } else {
                                    logger.error(e.getMessageID(), e);
                              }
                        } else if (e.isReadFromClient()) {
                              logger.fatal(e.getMessageID(), e);
                        } else if (e.isWriteToClient()) {
                              logger.error(e.getMessageID(), e);
                        } else {
                              // Reached when none of the four direction flags is set.
                              logger.fatal("9025", e);
                        }
                  } catch (SocketException e) {
                        // Ignored
                  } catch (IOException e) {
                        // SocketTimeoutException is not a SocketException, so it reaches this
                        // handler, and it gets an extra error code before the general handling.
                        if (e instanceof SocketTimeoutException) {
                              logger.error("9042");
                        }
                        // Any other I/O failure closes the one listening socket that every
                        // listener shares, so no listener can accept further connections
                        // afterwards.
                        if (serverSocket != null) {
                              try {
                                    serverSocket.close();
                              } catch (IOException closeException) {
                                    // Swallow exception
                              }

                              serverSocket = null;
                        }

                        logger.fatal("9024", e);
                  }
            }

      }

}
