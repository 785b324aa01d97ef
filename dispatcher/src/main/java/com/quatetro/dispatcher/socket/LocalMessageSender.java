/*
 * Sends a message to the in-process local server instead of over a network. Each call creates a
 * Connector and queues it on the LocalMessageServer singleton. It then writes the request through
 * the connector's client output stream and reads the result from its client input stream.
 * Configuration supplies the block size used for writing and a timeout held in milliseconds.
 */
package com.quatetro.dispatcher.socket;

import com.quatetro.dispatcher.OPHRSLogger;
import com.quatetro.io.SocketBlockReader;
import com.quatetro.io.SocketBlockWriter;
import com.quatetro.openhr.exception.MessageException;
import com.quatetro.openhr.msg.HRMessage;
import com.quatetro.openhr.msg.HRResult;
import com.quatetro.openhr.socket.IMessageSender;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.ConnectException;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.io.IOUtils;

/**
 * message sender used by local server
 */
public class LocalMessageSender implements IMessageSender {

	/**
	 * Block size handed to SocketBlockWriter; it is 8000 when openhr_server.block_size is absent.
	 */
	private int blockSize;
	/**
	 * Held in milliseconds: configure multiplies the seconds setting by 1000, so 30 becomes 30000,
	 * while setTimeout stores its argument unchanged.
	 */
	private int timeOut;
	
	/**
	 * does nothing
	 */
	public void close() {}

	public void configure(Configuration config, String propertyPrefix) 
		throws ConfigurationException {
		//Getting block size
		this.blockSize = config.getInt("openhr_server.block_size", 8000);
		
		//Getting timeout
		this.timeOut = 1000  * config.getInt("openhr_server.timeout", 0);
	}


	/**
	 * return timeout in ms
	 */
	public int getTimeout(){
		return this.timeOut;
	}

	
	public HRResult sendMessage(HRMessage message) 
		throws IOException, MessageException {
		
		InputStream inStream = null;
		Reader reader = null;
		SocketBlockReader blockReader = null;
		
		OutputStream outStream = null;
		Writer writer = null;
		SocketBlockWriter blockWriter = null;
		
		try{
			
			//Just send message to server
			Connector connector = new Connector();
			// getInstance throws IllegalStateException when no local server has been started; once
			// queued, the server hands this connector out from its waitMessage method.
			LocalMessageServer.getInstance().push(connector);
			
			//Retrieving objects for accessing input/output streams
			inStream = connector.getClientInputStream();
			outStream = connector.getClientOutputStream();
			
			writer = new OutputStreamWriter(outStream);
			reader = new InputStreamReader(inStream);
			
			blockReader = new SocketBlockReader(reader);
			blockWriter = new SocketBlockWriter(this.blockSize, writer);
			
			//Sending message to the server
			if (OPHRSLogger.io.isDebugEnabled()) OPHRSLogger.io.debug("Sending message to server ...");
			message.write(blockWriter);
			// The writer is closed before the result is read, so the request side is finished
			// first; the finally block closes it again quietly.
			blockWriter.close();
						
			//Reading response from server
			HRResult result = message.createResult();
			// Session and conversation are copied from the request only when they are set, and
			// this happens before read fills in the rest of the result.
			if (message.getSession() != null) result.setSession(message.getSession());
			if (message.getConversation() != null) result.setConversation(message.getConversation());
			
			result.read(blockReader, message);			
			return result;
		}catch (ConnectException e){
			// Only connection failures are logged, under code 9999, before being rethrown; other
			// I/O and message exceptions propagate without logging here.
			OPHRSLogger.io.error("9999", e);
			throw e;
			
		}finally{
			// The null checks skip whatever was not yet created when a failure happened, and
			// closeQuietly swallows errors, including those from closing the writer a second time.
			if (blockReader != null ) IOUtils.closeQuietly(blockReader);
			if (reader != null) IOUtils.closeQuietly(reader);
			if (inStream != null) IOUtils.closeQuietly(inStream);
			
			if (blockWriter != null) IOUtils.closeQuietly(blockWriter);
			if (writer != null) IOUtils.closeQuietly(writer);
			if (outStream != null) IOUtils.closeQuietly(outStream);
		}
		
		
	}

	/**
	 * sets the timeout
	 */
	public void setTimeout(int time) {
		this.timeOut = time;
	}

}
