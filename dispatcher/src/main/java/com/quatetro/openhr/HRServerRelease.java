package com.quatetro.openhr;

/**
 * Release of the HR Design server, read from the 5-character version field of R_VERSION. The
 * version is dotted decimal numbers, such as <code>4.40</code> or <code>5.1.2</code> (see
 * {@link OpenHRUtils#parseVersion(String)}); releases compare number by number.
 */
public class HRServerRelease implements Comparable<HRServerRelease> {

	/**
	 * The release before the server has told it: shown as an empty string, lower than any other.
	 */
	public static final HRServerRelease UNDEFINED = new HRServerRelease("", new int[0]);

	private final String version;
	private final int[] numbers;

	private HRServerRelease(String version, int[] numbers) {
		this.version = version;
		this.numbers = numbers;
	}

	/**
	 * @throws IllegalArgumentException if the version does not start with a number
	 */
	public HRServerRelease(String version) {
		this(version.trim(), OpenHRUtils.parseVersion(version));
	}

	public int compareTo(HRServerRelease other) {
		return OpenHRUtils.compareVersions(numbers, other.numbers);
	}

	/**
	 * @return the version as the server sent it, trimmed
	 */
	public String toString() {
		return version;
	}
}
