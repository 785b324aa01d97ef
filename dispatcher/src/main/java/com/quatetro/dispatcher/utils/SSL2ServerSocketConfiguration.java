package com.quatetro.dispatcher.utils;

/**
 * This class stores the configuration for a SSL 2 server socket.
 */
public class SSL2ServerSocketConfiguration 
extends SSLServerSocketConfiguration {
	// The file containing the certificate authority certificate
	// Invariant: may be null or empty.
	private String certificationAuthorityCertificateFile;
	
	// The password associated with the trust store containing the
	// certificate authority certificate
	// Invariant: may be null or empty.
	private String certificationAuthorityCertificatePassword;
	
	/**
	 * @return the certificate authority certificate file.
	 */
	public String getCertificationAuthorityCertificateFile() {
		// May be null or empty.
		return certificationAuthorityCertificateFile;
	}
	
	/**
	 * Sets the certificate authority certificate file.
	 * @param certificationAuthorityCertificateFile the value to set.
	 */
	public void setCertificationAuthorityCertificateFile(String certificationAuthorityCertificateFile) {
		// Stored as given; nothing checks that the file exists.
		this.certificationAuthorityCertificateFile = certificationAuthorityCertificateFile;
	}
	
	/**
	 * @return the certificate authority certificate password.
	 */
	public String getCertificationAuthorityCertificatePassword() {
		// May be null or empty.
		return certificationAuthorityCertificatePassword;
	}
	
	/**
	 * Sets the certificate authority certificate password.
	 * @param certificationAuthorityCertificatePassword the
	 * value to set.
	 */
	public void setCertificationAuthorityCertificatePassword(String certificationAuthorityCertificatePassword) {
		// Stored as given, with no check that it opens the trust store.
		this.certificationAuthorityCertificatePassword = certificationAuthorityCertificatePassword;
	}

}
