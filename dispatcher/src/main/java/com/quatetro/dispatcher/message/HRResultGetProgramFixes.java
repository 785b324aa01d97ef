package com.quatetro.dispatcher.message;

import com.quatetro.openhr.msg.MessageDescription;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Decode a R_GET_PROGRAM_FIXES message.
 * 
 */

public class HRResultGetProgramFixes extends HRResult {

	private String[] fixes;

	/**
	 * Constructor.
	 */

	public HRResultGetProgramFixes () {
	}

	/**
	 * Get the message code.
	 * 
	 * @return The message code
	 */

	public String getMessageCode () {
		return MessageDescription.R_GET_PROGRAM_FIXES.getCode();
	}

	/**
	 * Each entry is an 8-character code plus a presence flag. Only present codes are kept,
	 * trimmed, so the array can be shorter than the count read. A count of zero gives an empty
	 * array.
	 */
	public void doRead (HRMessage requestMsg) throws IOException {

		this.checkCode(MessageDescription.R_GET_PROGRAM_FIXES.getCode());

		int fixCount = this.getInteger(3);

		List temp = new ArrayList();

		for (int i = 0 ; i < fixCount ; i++) {
			String code = this.getString(8);
			boolean present = this.getBoolean();
			if (present)
				temp.add(code.trim());
		}

		this.fixes = new String[ temp.size() ];
		// toArray fills and returns the presized array, so the result contains only Strings.
		this.fixes = (String[]) temp.toArray(this.fixes);
	}

	/**
	 * Get the list of available hotfixes. The contained strings
	 * have blanks already trimmed.
	 * 
	 * @return The available (installed) hotfixes' codes
	 */

	public String[] getFixes () {
		// Returns the stored array itself, and returns null before doRead.
		return this.fixes;
	}
}
