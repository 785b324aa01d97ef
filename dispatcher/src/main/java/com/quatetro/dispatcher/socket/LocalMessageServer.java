/*
 * Runs an in-process message server that takes requests from LocalMessageSender instead of from a
 * socket. start launches thread_count MessageListener threads and registers the instance as a
 * static singleton. Senders push Connector objects onto a synchronized queue, and waitMessage
 * polls that queue and wraps each connector in a LocalMessage that reads and writes through block
 * readers and writers over the connector's server-side streams. stop interrupts the listeners and
 * clears both the running flag and the singleton, so getInstance fails until the next start.
 */
package com.quatetro.dispatcher.socket;

import com.quatetro.dispatcher.AbstractMessage;
import com.quatetro.dispatcher.IMessage;
import com.quatetro.dispatcher.MessageListener;
import com.quatetro.io.SocketBlockReader;
import com.quatetro.io.SocketBlockWriter;
import com.quatetro.logging.Log;
import com.quatetro.openhr.OPHRCLogger;
import com.quatetro.openhr.msg.HRMessage;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Executor;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.io.IOUtils;

public class LocalMessageServer implements IMessageServer {

	/**
	 * Message view of one Connector, built from its server side; it reports a fixed local client
	 * and is never a server message.
	 */
	private static class LocalMessage extends AbstractMessage{

		private Connector connector;
		
		private Reader reader;
		private InputStreamReader inputStreamReader;
		
		private OutputStreamWriter outputStreamWriter;
		private Writer writer;
		
		
		public LocalMessage(Connector connector) {
			
			this.connector = connector;
			
			inputStreamReader = new InputStreamReader(connector.getServerInputStream());
			this.reader = new SocketBlockReader(inputStreamReader);
			
			outputStreamWriter = new OutputStreamWriter(connector.getServerOutputStream());
			// Block size is fixed at 8000 here, the same default LocalMessageSender uses when none
			// is configured.
			this.writer = new SocketBlockWriter(8000, outputStreamWriter);
			
		}
		
		/**
		 * Closes the raw stream wrappers, then the block reader and writer, each quietly, and
		 * finally disposes the connector itself.
		 */
		@Override
		public void dispose() {
			
			IOUtils.closeQuietly(inputStreamReader);
			IOUtils.closeQuietly(outputStreamWriter);
			
			IOUtils.closeQuietly(reader);
			IOUtils.closeQuietly(writer);
			
			connector.dispose();
		}

		@Override
		public String getClientIpAddress() {
			return "localhost";
		}

		@Override
		public String getClientName() {
			return "local";
		}

		@Override
		public Reader getReader() throws IOException {
			return reader;
		}

		@Override
		public Writer getWriter() throws IOException {
			return writer;
		}

		@Override
		public boolean isServerMessage() {
			return false;
		}
		
	}
	
	protected final Log logger = OPHRCLogger.main;
	
	//The only instance of LocalMessageServer
	private static LocalMessageServer singleton = null;
	
	// Listener threads used to manage connections
	private List<MessageListener> messageListeners = new ArrayList<MessageListener>();

	private int threadCount; //Number of listener threads to use
	private String prefix; //Property prefix used when reading configuration for this server
	
	/**
	 * FIFO queue of connectors pushed by senders; it is created in start and reached only through
	 * the synchronized push and pop.
	 */
	private LinkedList<Connector> connectors;
	
	/**
	 * Guards the polling loop in waitMessage; it is set only at the end of start and cleared by
	 * stop.
	 */
	private boolean running = false;
	
	/**
	 * Retrieve the only instance for this class
	 */
	public static LocalMessageServer getInstance(){
		
		// Throws rather than returning null, so callers such as LocalMessageSender get a clear
		// error when start has not run or stop has cleared the instance.
		if (singleton == null) throw new IllegalStateException("There is no defined instance of LocalMessageServer. There might be an error in the initialization process or a configuration problem. Check the OpenHR server's configuration");
		else return singleton;
	}
	
	@Override
	public void configure(Configuration config, String propertyPrefix) 
		throws ConfigurationException {
		
		//Setting property prefix
		this.prefix = propertyPrefix;
				
		//Retrieving number of listener threads
		threadCount = config.getInt(getPrefix() + "." + "thread_count",3);

		// A zero count falls back to 3, the same as a missing property; a negative value is kept,
		// and start then creates no listener.
		if (threadCount == 0) threadCount = 3;
		
	}

	@Override
	public String getEncoding() {
		return "UTF-8";
	}
	@Override
	public int getPort() {
		//Port not relevant ...
		return 0;
	}

	@Override
	public String getPrefix() {
		return prefix;
	}

	@Override
	public String getType() {
		return "local";
	}

	@Override
	public boolean isMessageNatureAllowed(HRMessage.Nature nature) {
		//All requests are accepted by the local server
		return true;
	}

	@Override
	public boolean isTraceStarted() {
		// Trace state is not tracked here, while startTrace, stopTrace and trace do nothing.
		throw new UnsupportedOperationException();
	}

	@Override
	public void start(Executor executor) throws ConfigurationException {
		
		if (logger.isDebugEnabled()) logger.debug ("Creating local message server <" + this.getPrefix() + "> ...");

		// Only one local server may run at a time, because senders find it through the static
		// singleton.
		if (singleton != null){
			throw new RuntimeException("An instance of LocalMessageServer already exists");
		}
		
		for (int i = 0 ; i < threadCount ; i++){
			
			MessageListener messageListener = new MessageListener(this.getPrefix() + "-MessageListener-" + Integer.toString(i), this,executor);
			
			if (logger.isDebugEnabled()) logger.debug ("Starting message listener <" + messageListener.getName() + "> ...");
			
			//Start the listener and keep a reference to it
			messageListener.start();
			this.messageListeners.add(messageListener);
		}		

		// The queue is created and the singleton registered only after the listeners are started;
		// until running is set, waitMessage returns null at once.
		connectors = new LinkedList<Connector>();
		
		//Register this instance in order to retrieve 
		//it in the LocalMessageSender
		singleton = this;
		
		running = true;

		if (logger.isDebugEnabled()) logger.debug("Server <" + prefix + "> successfully started");
		
	}

	@Override
	public void startTrace() {
		//Nothing to do
	}

	@Override
	public void stop() throws IOException {
		String radical = "Message server <" + getPrefix() + "> - ";

		if (logger.isDebugEnabled()) logger.debug (radical + "Stopping ...");

		if (logger.isDebugEnabled()) logger.debug (radical + "Stopping message listeners  ...");
		for (Iterator<MessageListener> it = messageListeners.iterator() ; it.hasNext() ; ){
			MessageListener messageListener = it.next();

			// Listeners are interrupted but not joined; an interrupt during the sleep in
			// waitMessage ends its loop with null.
			messageListener.interrupt();

			if (logger.isDebugEnabled()) logger.debug (radical + "Thread <" + messageListener.getName() + "> successfully stopped");

		}
		if (logger.isDebugEnabled()) logger.debug (radical + "Message listeners successfully stopped");
		
		this.running = false;
		
		// Clearing the singleton lets a later start succeed, and makes getInstance throw in the
		// meantime.
		singleton = null;
		
		if (logger.isInfoEnabled()) logger.info("1012", getPrefix());
		
	}

	@Override
	public void stopTrace() {
		//Nothing to do
	}

	@Override
	public void trace() {
		//Nothing to do
	}

	@Override
	public IMessage waitMessage() throws IOException {

		// With an empty queue the caller waits in 500 ms steps until a connector arrives, running
		// turns false or the thread is interrupted; the last two cases return null.
		while(running){
			Connector connector = pop();
			if (connector != null) return new LocalMessage(connector);
			else{
				try { Thread.sleep(500);} catch (InterruptedException ie){break;}
			}
		}
		return null;
	}

	/**
	 * Synchronized on the server instance, as pop is, so sender threads and listener threads can
	 * share the LinkedList, which is not thread-safe.
	 */
	synchronized void push(Connector connector){
		connectors.add(connector);
	}
	
	/**
	 * Returns the oldest connector, or null when the queue is empty, and never blocks.
	 */
	synchronized Connector pop(){
		if (!connectors.isEmpty()){
			return connectors.removeFirst();
		}else return null;
	}
}
