package com.quatetro.openhr;

/**
 * Optional features of the HR Design side, each turned on by an installed fix. A feature's fix
 * is a server fix (listed by S_GET_SERVER_FIXES) or a fix of a program (S_GET_PROGRAM_FIXES).
 * A server fix may be mandatory from a given server release on: from that release the
 * dispatcher refuses to start when it is not installed (see
 * {@link com.quatetro.openhr.internal.FixManager#checkMandatoryFixes()}).
 */
public enum HRFeature {

	/**
	 * Program fix: the program reads the extended S_GET_DOSSIER_DATA layout and writes 5-digit
	 * lengths of external parts. Never mandatory.
	 */
	EXTENDED_READ_AND_UPDATE_MESSAGES("EXTRDUPD", null),

	/**
	 * Server fix: the system topology may carry JDBC profiles. Mandatory from release 5.0 on.
	 */
	JDBC_PROFILES("JDBCPROF", "5.0");

	private final String fixName;
	private final HRServerRelease mandatoryRelease;

	private HRFeature(String fixName, String mandatoryRelease) {
		this.fixName = fixName;
		this.mandatoryRelease = mandatoryRelease == null ? null : new HRServerRelease(mandatoryRelease);
	}

	/**
	 * @return the name of the fix that brings this feature, at most 8 characters
	 */
	public String getFixName() {
		return fixName;
	}

	/**
	 * @return whether a server of the given release must have this feature's fix installed
	 */
	public boolean isMandatoryFor(HRServerRelease release) {
		return mandatoryRelease != null && release.compareTo(mandatoryRelease) >= 0;
	}
}
