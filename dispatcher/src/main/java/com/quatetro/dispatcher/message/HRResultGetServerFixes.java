package com.quatetro.dispatcher.message;

import com.quatetro.openhr.msg.MessageDescription;

import java.io.IOException;
import java.io.Serializable;

/**
 * Decode a R_GET_SERVER_FIXES message.
 * 
 */

public class HRResultGetServerFixes extends HRResult {

	/**
	 * Description of a single fix (or anything similar).
	 */
	public static class Fix implements Serializable {

		private static final long serialVersionUID = -8544195458065161259L;

		private String name;
		private boolean installed;

		/**
		 * Constructor.
		 * 
		 * @param _name A fix name
		 * @param _installed Whether the fix is present or not
		 */
		public Fix (String _name, boolean _installed) {
			// The name is trimmed once here, so a null name throws NullPointerException.
			this.name = _name.trim();
			this.installed = _installed;
		}

		/**
		 * Stringification.
		 * 
		 * @return The fix name with other infos as a String
		 */
		public String toString () {
			return "fix name = '" + this.getName() + "' ("
				+ (this.isInstalled() ? "present" : "not installed")
				+ ")";
		}

		/**
		 * Get the fix name.
		 * 
		 * @return The name as a String
		 */
		public String getName () {
			return this.name;
		}

		/**
		 * Is the fix present?
		 * 
		 * @return <B>true</B> is it present, <B>false</B> otherwise
		 */
		public boolean isInstalled () {
			return this.installed;
		}
	}

	private Fix[] fixes;

	/**
	 * Constructor.
	 */

	public HRResultGetServerFixes () {
	}

	/**
	 * Get the message code.
	 * 
	 * @return The message code
	 */

	public String getMessageCode () {
		return MessageDescription.R_GET_SERVER_FIXES.getCode();
	}

	/**
	 * Unlike program fixes, every entry is kept with its flag. The array length always equals the
	 * count read, and each entry is an 8-character code plus a boolean.
	 */
	public void doRead (HRMessage requestMsg) throws IOException {

		this.checkCode(MessageDescription.R_GET_SERVER_FIXES.getCode());

		int fixCount = this.getInteger(3);

		this.fixes = new Fix[fixCount];

		for (int i = 0 ; i < fixCount ; i++) {
			String code = this.getString(8);
			boolean present = this.getBoolean();
			this.fixes[i] = new Fix(code, present);
		}
	}

	/**
	 * Get the list of hotfixes, each with its installation state.
	 * 
	 * @return The {@link Fix Fix}s
	 */

	public Fix[] getFixes () {
		// Returns the stored array itself, and returns null before doRead.
		return this.fixes;
	}
}
