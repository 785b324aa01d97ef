package com.quatetro.dispatcher.message;

import com.quatetro.openhr.msg.MessageDescription;

import java.io.IOException;

/**
 * Decode a R_VERSION message.
 * 
 */

public class HRResultGetVersions extends HRResult {

	private String designServerVersion;
	private String minimumClientVersion;

	/**
	 * Constructor.
	 */
	public HRResultGetVersions () {
	}

	public String getMessageCode () {
		return com.quatetro.openhr.msg.MessageDescription.R_VERSION.getCode();
	}

	/**
	 * Two fixed-width fields follow the code: 5 characters for the design server version, then 6
	 * for the minimum client version.
	 */
	public void doRead (HRMessage request) throws IOException {

		this.checkCode(MessageDescription.R_VERSION.getCode());

		/* Design server version */
		this.designServerVersion = this.getString(5);
		/* Minimum client version required */
		this.minimumClientVersion = this.getString(6);
	}

	/**
	 * Get the Design Server version description.
	 * 
	 * @return A String
	 */
	public String getDesignServerVersion () {
		return this.designServerVersion;
	}

	/**
	 * Get the minimum client version authorized.
	 * 
	 * @return A String
	 */
	public String getMinimumClientVersion () {
		return this.minimumClientVersion;
	}
}
