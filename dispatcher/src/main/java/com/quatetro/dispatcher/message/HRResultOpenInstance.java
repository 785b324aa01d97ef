package com.quatetro.dispatcher.message;

import com.quatetro.openhr.msg.MessageDescription;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Un-wrap and transform the data (server & database properties) sent
 * in a R_OPEN_INSTANCE message.
 * 
 */

public class HRResultOpenInstance extends HRResult {

	private String instanceId, applicationId;
	private long dictionaryTimestamp;
	private List<HRProcess> processes = new ArrayList<>(5);

	private char databaseId;
	private String platform;
	private String designServerVersion;
	private char databaseQuote;
	private char databaseDecimalPoint;

	/**
	 * Constructor.
	 */
	public HRResultOpenInstance () {
	}

	public String getMessageCode () {
		return com.quatetro.openhr.msg.MessageDescription.R_OPEN_INSTANCE.getCode();
	}

	/**
	 * Order is fixed: application 13, instance 4, platform 8, dictionary timestamp, and process
	 * entries of 2, 8, 8 and 5 characters. Then come the database id, 4-character version,
	 * 5-character quote option and decimal point. A count of zero goes straight to the database
	 * fields.
	 */
	public void doRead (HRMessage request) throws IOException {

		this.checkCode(MessageDescription.R_OPEN_INSTANCE.getCode());

		this.applicationId = this.getString(13);
		this.instanceId = this.getString(4);
		this.platform = this.getString(8);

		this.dictionaryTimestamp = this.getTSAsLong();

		int processesCount = this.getInteger(4);

		for (int i = 0 ; i < processesCount ; i++) {
			String dataStructureName = this.getString(2);
			String processCode = this.getString(8);
			String processName = this.getString(8);
			String serviceName = this.getString(5);
			// The service name is read last but passed second, matching HRProcess's argument order
			// rather than wire order.
			HRProcess process = new HRProcess(dataStructureName, serviceName, processCode, processName);
			this.processes.add(process);
		}

		this.databaseId = this.getChar();
			this.designServerVersion = this.getString(4);
			String optionDescription = this.getString(5);
			// Any option other than APOST or QUOTE leaves databaseQuote at zero, which
			// getDatabaseQuote reports as no quote.
			if (optionDescription.equals("APOST"))
				this.databaseQuote = '\'';
			else if (optionDescription.equals("QUOTE"))
				this.databaseQuote = '"';
			this.databaseDecimalPoint = this.getChar();
	}

	/**
	 * Get the platform of the OPHR Server.
	 * 
	 * @return A platform string
	 */
	public String getPlatform () {
		return this.platform;
	}

	/**
	 * Get the available processes.
	 * 
	 * @return A List of {@link HRProcess HRProcess}
	 */
	public List<HRProcess> getProcesses () {
		// Returns the live list, so callers' changes alter this result.
		return this.processes;
	}

	/**
	 * Get the Design Server version.
	 * 
	 * @return The version as a String
	 */
	public String getDesignServerVersion () {
		return this.designServerVersion;
	}

	/**
	 * Get the database id as defines in Design Server.
	 * 
	 * @return The attached database id
	 */
	public char getDatabaseId () {
		return this.databaseId;
	}

	/**
	 * Get the quote character used by database. This method returns zero
	 * if destination format does not contain quotes.
	 * 
	 * @return The quote character used (&apos;, &quot;) or zero
	 */
	public char getDatabaseQuote () {
		return this.databaseQuote;
	}

	/**
	 * Get the decimal separator used by database (, .)
	 * 
	 * @return The decimal separator character returned by
	 *     R_OPEN_INSTANCE messages
	 */
	public char getDatabaseDecimalPoint () {
		return this.databaseDecimalPoint;
	}

	/**
	 * Get the id assigned to the newly open instance.
	 * 
	 * @return The instance id as a String
	 */
	public String getInstanceId () {
		return this.instanceId;
	}

	/**
	 * Get the id for the application.
	 * 
	 * @return The application id as a String
	 */
	public String getApplicationId () {
		return this.applicationId;
	}

	/**
	 * Get the time stamp sent back for the dictionary.
	 * 
	 * @return The time stamp for the dictionary
	 */
	public long getDictionaryTimestamp () {
		return this.dictionaryTimestamp;
	}
}
