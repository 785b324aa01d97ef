package com.quatetro.openhr;

/**
 * Version of the protocol spoken between OpenHR clients and the server.
 */
public class HRProtocolVersion {

	private final int major;
	private final int minor;

	public HRProtocolVersion(int major, int minor) {
		this.major = major;
		this.minor = minor;
	}

	public int getMajor() {
		return major;
	}

	public int getMinor() {
		return minor;
	}

	/**
	 * @return <code>major.minor</code>
	 */
	public String toString() {
		return major + "." + minor;
	}
}
