package com.quatetro.openhr;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Static helpers shared by the OpenHR classes.
 */
public class OpenHRUtils {

	private OpenHRUtils() {
	}

	/**
	 * Removes, in place, every null or blank string of the given collection.
	 *
	 * @return the given collection itself (so a set stays the same set, in its order), or null
	 *         when it is null
	 */
	public static Collection<String> removeBlankStrings(Collection<String> strings) {
		if (strings != null) {
			for (Iterator<String> iter = strings.iterator(); iter.hasNext();) {
				if (StringUtils.isBlank(iter.next()))
					iter.remove();
			}
		}
		return strings;
	}

	/**
	 * Parses a version made of decimal numbers separated by dots, such as <code>4.40</code> or
	 * <code>5.1.0</code>. Parsing stops at the first character that is neither a digit nor a
	 * dot, so a qualifier such as <code>-SNAPSHOT</code> is ignored.
	 *
	 * @return the numbers, in order
	 * @throws IllegalArgumentException if the version does not start with a number
	 */
	public static int[] parseVersion(String version) {
		List<Integer> numbers = new ArrayList<Integer>();
		String text = StringUtils.trimToEmpty(version);
		int end = 0;
		while (end < text.length() && (Character.isDigit(text.charAt(end)) || text.charAt(end) == '.'))
			end++;
		for (String part : StringUtils.split(text.substring(0, end), '.'))
			numbers.add(Integer.valueOf(part));
		if (numbers.isEmpty())
			throw new IllegalArgumentException("Invalid version <" + version + ">");
		int[] result = new int[numbers.size()];
		for (int i = 0; i < result.length; i++)
			result[i] = numbers.get(i).intValue();
		return result;
	}

	/**
	 * Compares two versions parsed by {@link #parseVersion(String)} number by number, a missing
	 * number counting as 0 (so 5.1 equals 5.1.0 and 4.40 is above 4.5).
	 */
	public static int compareVersions(int[] version1, int[] version2) {
		for (int i = 0; i < Math.max(version1.length, version2.length); i++) {
			int number1 = i < version1.length ? version1[i] : 0;
			int number2 = i < version2.length ? version2[i] : 0;
			if (number1 != number2)
				return number1 < number2 ? -1 : 1;
		}
		return 0;
	}
}
