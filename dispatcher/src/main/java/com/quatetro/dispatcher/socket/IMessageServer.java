/*
 * Declares what every message server provides. It is configured under a property prefix, started
 * with an executor, hands out incoming messages through waitMessage until it is stopped, reports
 * its type, port and encoding, decides which message natures it accepts, and exposes trace
 * switches.
 */
package com.quatetro.dispatcher.socket;

import com.quatetro.dispatcher.IMessage;
import com.quatetro.openhr.msg.HRMessage;

import java.io.IOException;
import java.util.concurrent.Executor;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.ConfigurationException;

public interface IMessageServer {
	
	public void start(Executor executor) throws ConfigurationException;
	public void stop() throws IOException;
	public IMessage waitMessage() throws IOException;
		
	public String getPrefix();
	public int getPort();
	public String getType();
	
	public void configure(Configuration configuration, String prefix) 
		throws ConfigurationException;
	public String getEncoding();
	
	public boolean isMessageNatureAllowed(HRMessage.Nature nature);
	
	public void startTrace();
	public void stopTrace();
	public boolean isTraceStarted();
	public void trace();
	
}
