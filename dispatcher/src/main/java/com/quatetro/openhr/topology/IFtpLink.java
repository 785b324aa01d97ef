package com.quatetro.openhr.topology;

/**
 * How an archive volume is reached: a local directory, or a directory of an FTP server.
 */
public interface IFtpLink {

	/**
	 * @return whether the volume is a directory of this machine (then only the path counts)
	 */
	boolean isLocal();

	String getHostName();

	int getPort();

	String getUser();

	String getPassword();

	/**
	 * @return the directory of the volume
	 */
	String getPath();

	/**
	 * @return <code>P</code> for passive FTP, anything else for active
	 */
	String getCommunicationMode();
}
