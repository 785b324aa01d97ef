package com.quatetro.dispatcher.socket;

import com.quatetro.dispatcher.utils.DirectoryManager;

import java.io.File;
import java.io.FileInputStream;
import java.net.ServerSocket;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.ConfigurationException;

/**
 * This class implements the SSL socket communication mechanism.
 * 
 * Configuration of the server (see {@link SocketMessageSender} for further information on server properties) :
 * 
 * [server_prefix]="SSL"
 * [server_prefix].certificate_filename : Name of the file (located in the configuration directory) to read to retrieve
 * the server certificate. This file must be in JKS format.<br>
 * [server_prefix].certificate_password : Password for reading retrieving server certificate. (optionnal)<br>
 * [server_prefix].security_protocol : Security Protocol used by server (Optional).
 * [server_prefix].key_management_algorithm_name : algorithm name used to retrieve key manager for initializing SSL socket server (see {@link KeyManagerFactory#getInstance(String)} for further details about this property). If not set, the default key manager algorithm is used. (Optionnal)<br>
 * [server_prefix].port : Port the server will listen to (optional).  
 */

public class SSLSocketMessageServer extends SocketMessageServer {
	
	/**
	 * Absolute path resolved from certificate_filename in the configuration directory.
	 */
	private String serverCertificateFilename = null;
	/**
	 * Null when certificate_password is not set. Null is then passed to both load and init.
	 */
	private String certificatePassword = null;
	/**
	 * Null selects KeyManagerFactory's default algorithm.
	 */
	private String keyManagementAlgorithm = null;
	private String securityProtocol;
	
	
	public SSLSocketMessageServer() {
		super("SSL");
		
	}
	
	protected SSLSocketMessageServer(String type){
		super(type);
	}
	
	/**
	 * One-way SSL. No trust managers are supplied and clients are not asked for certificates.
	 */
	protected ServerSocket createServerSocket() throws ConfigurationException{
		
		try{						
			if (this.logger.isDebugEnabled()) this.logger.debug ("Creating SSL server socket with protocol " + this.getSecurityProtocol() + " ...");
			// The protocol name comes from security_protocol, default "TLS". An unknown name fails
			// here and surfaces as a ConfigurationException.
			SSLContext  sslContext = SSLContext.getInstance(this.getSecurityProtocol());

			//Preparing password from CertificatePassword
			char[] certificatePasswordAsChars = null;
			if (this.certificatePassword != null){
				if (this.logger.isDebugEnabled()) this.logger.debug ("Using configured keystore password ...");
					certificatePasswordAsChars = this.certificatePassword.toCharArray();
			}else{
				if (this.logger.isDebugEnabled()) this.logger.debug ("There is no defined keystore password");			
			}
					
			//retrieving key managers factory
			String algorithmName;
			if (this.keyManagementAlgorithm == null) algorithmName = KeyManagerFactory.getDefaultAlgorithm();
			else algorithmName = this.keyManagementAlgorithm;
			if (this.logger.isDebugEnabled()) this.logger.debug ("Getting key manager factory from key management algorithm <" + algorithmName + "> ...");
			KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(algorithmName);
				
			//Reading keystore
			if (this.logger.isDebugEnabled()) this.logger.debug ("Getting keystore ...");
			KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
			
			//Loading keystore
			if (this.logger.isDebugEnabled()) this.logger.debug ("Loading keystore from file <" + this.serverCertificateFilename + "> ...");
			keyStore.load(new FileInputStream(this.serverCertificateFilename), certificatePasswordAsChars);
	
			//Initializing key manager factory
			if (this.logger.isDebugEnabled()) this.logger.debug ("Initializing key manager factory ...");
			keyManagerFactory.init(keyStore, certificatePasswordAsChars);
			
			//Initializing SSl Context
			if (this.logger.isDebugEnabled()) this.logger.debug ("Initializing SSL context ...");
			// Null trust managers and null SecureRandom select the JSSE defaults.
			sslContext.init(keyManagerFactory.getKeyManagers(), null, null);
			
			//Creating server socket
			if (this.logger.isDebugEnabled()) this.logger.debug ("Creating SSL server socket ...");
			// Only the port is used. Unlike the plain server, bindAddress is not applied, so the
			// socket listens on all interfaces.
			SSLServerSocket serverSocket = (SSLServerSocket)sslContext.getServerSocketFactory().createServerSocket(this.getConfiguredPort());
			if (this.logger.isInfoEnabled()) this.logger.info("SSL socket will listen on port " + serverSocket.getLocalPort());
			
			this.setKeepAliveSocketEnabled(false);
				
			return serverSocket;
		}catch(Exception exception){
			throw new ConfigurationException("Error when configuring SSL server <" + this.getPrefix() + ">",exception);
		}					
	}

	
	/**
	 * see {@link SocketMessageServer}
	 */
	protected void handleConfiguration(Configuration config, String propertyPrefix) 
		throws ConfigurationException {

		// Base settings such as the port are read before the SSL-specific ones.
		super.handleConfiguration(config, propertyPrefix);
		
		String certificateDirectory = DirectoryManager.getConfDirName();

		//Handling with server certificate
		String serverCertificateFilename = config.getString(propertyPrefix + "." + "certificate_filename");
		// certificate_filename has no default. If it is missing, the path ends in "null" and the
		// readability check below fails.
		File serverCertificateFile = new File(certificateDirectory + File.separator + serverCertificateFilename);
		if (!serverCertificateFile.canRead()) throw new ConfigurationException("The server certificate (File <" + serverCertificateFile.getAbsolutePath() + ">) can't be read");
		this.serverCertificateFilename = serverCertificateFile.getAbsolutePath();
		//Retrieving server certificate password
		certificatePassword = config.getString(propertyPrefix + "." + "certificate_password");

		//Getting key manager algorithm name
		keyManagementAlgorithm = config.getString(propertyPrefix + "." + "key_management_algorithm_name");
		
		//Getting security protocol
		securityProtocol = config.getString(propertyPrefix + "." + "security_protocol","TLS");
		
	}

	
	/**
	 * Returns the configured certificate password
	 */
	protected String getCertificatePassword(){
		return certificatePassword;
	}
	
	/**
	 * Returns the key management algorithm name
	 */
	protected String getKeyManagementAlgorithm(){
		return keyManagementAlgorithm;
	}
	
	/**
	 * protected method which returns the filename of the server certificate (internal use)
	 */

	protected String getServerCertificateFilename(){
		return this.serverCertificateFilename;
	}
	
	/**
	 * Get the security protocol used by the server
	 */
	public String getSecurityProtocol() {
		return securityProtocol;
	}
	
}
