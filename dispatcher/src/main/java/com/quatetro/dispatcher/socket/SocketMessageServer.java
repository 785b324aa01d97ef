package com.quatetro.dispatcher.socket;

import com.quatetro.dispatcher.utils.DispatcherUtils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.lang.StringUtils;

/**
 * This class implements the unsecured socket communication mechanism.
 * 
 * Configuration of the server (see {@link SocketMessageSender} for further information on server properties) :
 * 
 * [server_prefix]="Unsecured"
 * 
 * [server_prefix].port : Port the server will listen to (optional).
 * [server_prefix].bindAddress : Interface on which the socket is to be bounded.
 */
public class SocketMessageServer extends AbstractMessageServer {

	/**
	 * Type name "Unsecured" identifies this plain-socket server.
	 */
	public SocketMessageServer() {
		super("Unsecured");
	}
	
	protected SocketMessageServer(String serverType){
		super(serverType);
	}
	
	/**
	 * Nothing to configure
	 */
	@Override
	protected void handleConfiguration(Configuration config, String propertyPrefix) throws ConfigurationException {
		
	}

	
	
	protected ServerSocket createServerSocket() throws ConfigurationException {
			
		try{
			//Retrieving the bindAddress if defined
			InetAddress bindAddress = (!StringUtils.isBlank(this.getBindAddress())) ? InetAddress.getByName(this.getBindAddress()) : null;

			// Create an instance of the server socket
			//Maximum queue length for incoming connections
			int backlog = 50;
			// A blank bindAddress gives null, which listens on all local interfaces. Up to 50
			// pending connections are queued before new ones are refused.
			ServerSocket serverSocket = new ServerSocket(this.getConfiguredPort(), backlog, bindAddress);
			
			//Activate the "keepAlive" function when running on JVM 1.3 or later
			if (DispatcherUtils.getJavaVirtualMachineVersion().compareTo("1.3.0") >= 0) this.setKeepAliveSocketEnabled(true);
			
			// Keep-alive is enabled only when the JVM version string compares at or above "1.3.0"
			// as text. For example, "1.8.0" passes.
			return serverSocket;
		}catch (IOException e){
			// An unknown bind host or a busy port is reported as a configuration error.
			throw new ConfigurationException("Error when creating ServerSocket for server <" + this.getPrefix() + ">",e);
		}
		
	}
	
	
}
