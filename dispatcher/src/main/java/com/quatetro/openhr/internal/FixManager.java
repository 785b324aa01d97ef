package com.quatetro.openhr.internal;

import com.quatetro.openhr.HRFeature;
import com.quatetro.openhr.HRServerRelease;
import com.quatetro.openhr.exception.RequiredFixNotAvailableException;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Knows which fixes the HR Design server has. Subclasses fetch the installed server fix names;
 * this class adds the fixes forced on or off for debugging and checks the mandatory ones.
 * <p>
 * Mandatory fixes: the server fix of every {@link HRFeature} that is mandatory for the server
 * release given at construction ({@link HRFeature#isMandatoryFor(HRServerRelease)}), i.e. whose
 * feature names a release at or below it.
 */
public abstract class FixManager {

	private final HRServerRelease release;

	private volatile Set<String> enabledFixes = Collections.emptySet();
	private volatile Set<String> disabledFixes = Collections.emptySet();
	private volatile Set<String> cachedFixes;

	protected FixManager(HRServerRelease release) {
		this.release = release;
	}

	/**
	 * @return the names of the fixes installed on the server, trimmed
	 */
	protected abstract Set<String> getInstalledServerFixNames() throws IOException;

	/**
	 * @return whether {@link #getInstalledServerFixes()} may keep its result; true here
	 */
	protected boolean cacheEnabled() {
		return true;
	}

	/**
	 * @return the sorted names of the installed server fixes, plus the fixes set by
	 *         {@link #setEnabledFixes(List)}, minus those set by {@link #setDisabledFixes(List)};
	 *         read-only. Fetched on every call unless {@link #cacheEnabled()}.
	 */
	public Set<String> getInstalledServerFixes() throws IOException {
		Set<String> fixes = cachedFixes;
		if (fixes == null) {
			fixes = new TreeSet<String>(getInstalledServerFixNames());
			fixes.addAll(enabledFixes);
			fixes.removeAll(disabledFixes);
			fixes = Collections.unmodifiableSet(fixes);
			if (cacheEnabled())
				cachedFixes = fixes;
		}
		return fixes;
	}

	/**
	 * @param fixes names of fixes to report as installed even if the server lacks them; trimmed
	 */
	public void setEnabledFixes(List<String> fixes) {
		enabledFixes = trim(fixes);
		cachedFixes = null;
	}

	/**
	 * @param fixes names of fixes to report as missing even if the server has them; trimmed
	 */
	public void setDisabledFixes(List<String> fixes) {
		disabledFixes = trim(fixes);
		cachedFixes = null;
	}

	private static Set<String> trim(List<String> fixes) {
		Set<String> set = new TreeSet<String>();
		for (String fix : fixes)
			set.add(fix.trim());
		return set;
	}

	/**
	 * Fetches the installed server fixes and checks that every mandatory one is among them.
	 *
	 * @throws RequiredFixNotAvailableException naming the first mandatory fix that is missing
	 * @throws IOException if the fixes cannot be fetched
	 */
	public void checkMandatoryFixes() throws RequiredFixNotAvailableException, IOException {
		Set<String> fixes = getInstalledServerFixes();
		for (HRFeature feature : HRFeature.values()) {
			if (feature.isMandatoryFor(release) && !fixes.contains(feature.getFixName()))
				throw new RequiredFixNotAvailableException(feature.getFixName());
		}
	}
}
