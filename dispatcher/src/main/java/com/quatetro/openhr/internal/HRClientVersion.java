package com.quatetro.openhr.internal;

import com.quatetro.openhr.OpenHRUtils;

/**
 * Version of an OpenHR client: the 6-character minimum client version field of R_VERSION, or
 * the dispatcher's own <code>Release.ShortVersion</code>. Both are dotted decimal numbers, such
 * as <code>5.1.0</code>, possibly followed by a qualifier that comparisons ignore (see
 * {@link OpenHRUtils#parseVersion(String)}); versions compare number by number.
 */
public class HRClientVersion implements Comparable<HRClientVersion> {

	private final String version;
	private final int[] numbers;

	/**
	 * @throws IllegalArgumentException if the version does not start with a number
	 */
	public HRClientVersion(String version) {
		this.numbers = OpenHRUtils.parseVersion(version);
		this.version = version.trim();
	}

	public int compareTo(HRClientVersion other) {
		return OpenHRUtils.compareVersions(numbers, other.numbers);
	}

	/**
	 * @return the version as given, trimmed
	 */
	public String toString() {
		return version;
	}
}
