/*
 * Builds a server socket for two-way TLS. On top of the server keystore handled by
 * SSLSocketMessageServer, it loads a CA keystore as trust material and requires connecting clients
 * to present a certificate. handleConfiguration first runs the parent configuration, then resolves
 * and checks the CA file and reads its optional password. createServerSocket uses these values to
 * build the key and trust managers, initialise the SSL context and open the socket on the
 * configured port. Any failure while building the socket is rethrown as a ConfigurationException
 * naming the server prefix.
 */
package com.quatetro.dispatcher.socket;

import com.quatetro.dispatcher.utils.DirectoryManager;

import java.io.File;
import java.io.FileInputStream;
import java.net.ServerSocket;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.lang.StringUtils;

/**
 * This class implements the two-way SSL socket communication mechanism. (See SSLSocketMessageServer for configuration's details)
 */

public class SSL2SocketMessageServer extends SSLSocketMessageServer {
	
	/**
	 * Holds an absolute path after handleConfiguration, because the configured name is resolved
	 * against the configuration directory.
	 */
	private String caCertificateFilename = null;
	/**
	 * Optional; when it is null, the trust keystore is loaded without a password.
	 */
	private String caCertificatePassword = null;
	
	
	public SSL2SocketMessageServer() {
		super("SSL2");
		
	}
		
	protected ServerSocket createServerSocket() throws ConfigurationException{
		
		try{						
			if (this.logger.isDebugEnabled()) this.logger.debug ("Creating SSL2 server socket with protocol " + this.getSecurityProtocol() + " ...");
			// The protocol defaults to TLS in the parent configuration when security_protocol is
			// not set.
			SSLContext sslContext = SSLContext.getInstance(this.getSecurityProtocol());			
				
			//Preparing password from CertificatePassword
			char[] certificatePasswordAsChars = null;
			// Each password array stays null when no password is configured, and that null is
			// passed on as is to KeyStore.load.
			if (this.getCertificatePassword() != null){
				if (this.logger.isDebugEnabled()) this.logger.debug ("Using configured keystore password ...");
					certificatePasswordAsChars = this.getCertificatePassword().toCharArray();
			}else{
				if (this.logger.isDebugEnabled()) this.logger.debug ("There is no defined keystore password");			
			}
			
			//Preparing CA Certificate Password
			char[] caPasswordAsChars = null;
			if (this.caCertificatePassword != null){
				if (this.logger.isDebugEnabled()) this.logger.debug ("Using configured CA certificate password ...");
				caPasswordAsChars = this.caCertificatePassword.toCharArray();
			}else{
				if (this.logger.isDebugEnabled()) this.logger.debug ("There is no defined CA certificate password");			
			}

					
			//retrieving key managers factory
			String algorithmName;
			if (this.getKeyManagementAlgorithm() == null) algorithmName = KeyManagerFactory.getDefaultAlgorithm();
			else algorithmName = this.getKeyManagementAlgorithm();
			if (this.logger.isDebugEnabled()) this.logger.debug ("Getting key manager factory from key management algorithm <" + algorithmName + "> ...");
			KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(algorithmName);
			
			//retrieving trust managers factory
			String trustAlgorithmName;
			// The trust factory reuses the configured key management algorithm name when one is
			// set, otherwise the trust manager default, so one property drives both factories.
			if (this.getKeyManagementAlgorithm() == null) trustAlgorithmName = TrustManagerFactory.getDefaultAlgorithm();
			else trustAlgorithmName = this.getKeyManagementAlgorithm();
			if (this.logger.isDebugEnabled()) this.logger.debug ("Getting trust manager factory from key management algorithm <" + trustAlgorithmName + "> ...");
			TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(trustAlgorithmName);
						
			//Reading keystore
			if (this.logger.isDebugEnabled()) this.logger.debug ("Getting keystore ...");
			// Both keystores use the platform default type, so both files must be in that format.
			KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
			
			//Reading trust keystore
			if (this.logger.isDebugEnabled()) this.logger.debug ("Getting trust keystore ...");
			KeyStore trustKeyStore = KeyStore.getInstance(KeyStore.getDefaultType());
			
			
			//Loading keystore
			if (this.logger.isDebugEnabled()) this.logger.debug ("Loading keystore from file <" + this.getServerCertificateFilename() + "> ...");
			keyStore.load(new FileInputStream(this.getServerCertificateFilename()), certificatePasswordAsChars);
			
			//Loading trust keystore
			if (this.logger.isDebugEnabled()) this.logger.debug ("Loading trust keystore from file <" + this.caCertificateFilename + "> ...");
			trustKeyStore.load(new FileInputStream(this.caCertificateFilename), caPasswordAsChars);
			
			//Initializing key manager factory
			if (this.logger.isDebugEnabled()) this.logger.debug ("Initializing key manager factory ...");
			// The keystore password is also used as the password for recovering the server's
			// private key.
			keyManagerFactory.init(keyStore, certificatePasswordAsChars);
			
			//Initializing trust manager factory
			if (this.logger.isDebugEnabled()) this.logger.debug ("Initializing trust manager factory ...");
			trustManagerFactory.init(trustKeyStore);
			
			//Initializing SSl Context
			if (this.logger.isDebugEnabled()) this.logger.debug ("Initializing SSL context ...");
			// Passing null as the random source lets the context choose its default SecureRandom.
			sslContext.init(keyManagerFactory.getKeyManagers(), trustManagerFactory.getTrustManagers(), null);

			
			//Creating server socket
			if (this.logger.isDebugEnabled()) this.logger.debug ("Creating SSL server socket ...");
			// Only the port is passed, so the socket binds all local addresses with the default
			// backlog, unlike the unsecured server, which honours bindAddress and a backlog of 50.
			ServerSocket serverSocket = sslContext.getServerSocketFactory().createServerSocket(this.getConfiguredPort());
			if (this.logger.isInfoEnabled()) this.logger.info("SSL socket will listen on port " + serverSocket.getLocalPort());
			
			//ENhancing socket security by requesting authentication on client side
			if (this.caCertificateFilename != null) ((SSLServerSocket)serverSocket).setNeedClientAuth(true);
			
			// Keep-alive is switched off here, as the one-way SSL server also does.
			this.setKeepAliveSocketEnabled(false);
			
			return serverSocket;
		}catch(Exception exception){
			throw new ConfigurationException("Error when configuring SSL2 server <" + this.getPrefix() + ">",exception);
		}					
	}

	
	/**
	 * see {@link SocketMessageServer}
	 */
	protected void handleConfiguration(Configuration config, String propertyPrefix) 
		throws ConfigurationException {

		// The parent configuration runs first, so the server certificate, its password, the
		// algorithm name and the protocol are set before the CA settings are added.
		super.handleConfiguration(config, propertyPrefix);
		
		String certDirectory = DirectoryManager.getConfDirName();
	
		//Handling with CA Certificates certificates
		this.caCertificateFilename = config.getString(propertyPrefix + "." + "ca_certificate_filename");
		// A missing, empty or whitespace-only property fails configuration; the CA file is
		// mandatory, unlike its password.
		if (StringUtils.isBlank(this.caCertificateFilename)) throw new ConfigurationException("Property <" + propertyPrefix + "." + "ca_certificate_filename" + "> is blank");

		// The name is taken relative to the configuration directory; for example, conf and ca.jks
		// give conf/ca.jks.
		File serverCAFile = new File(certDirectory + File.separator + this.caCertificateFilename);
				
		// canRead is false for a missing file as well as for an unreadable one, so either case
		// stops configuration.
		if (!serverCAFile.canRead()) throw new ConfigurationException("The CA certificate <" + serverCAFile.getAbsolutePath() + "> can''t be read");
		
		// createServerSocket opens this resolved absolute path directly.
		this.caCertificateFilename = serverCAFile.getAbsolutePath();

			
		// May be null; createServerSocket then loads the trust keystore with a null password.
		caCertificatePassword = config.getString(propertyPrefix + "." + "ca_certificate_password");

		
	}
	
	
}
