/*
 * Queries the HR Design server for installed fixes and a program's fixes by sending messages
 * through the server context. It extends FixManager for the release given at construction.
 * cacheEnabled returns false.
 */
package com.quatetro.dispatcher;

import com.quatetro.dispatcher.message.HRMsgGetProgramFixes;
import com.quatetro.dispatcher.message.HRMsgGetServerFixes;
import com.quatetro.dispatcher.message.HRResultGetProgramFixes;
import com.quatetro.dispatcher.message.HRResultGetServerFixes;
import com.quatetro.openhr.HRFeature;
import com.quatetro.openhr.HRServerRelease;
import com.quatetro.openhr.internal.FixManager;

import java.io.IOException;
import java.util.Set;
import java.util.TreeSet;

public class ServerFixManager extends FixManager {

	ServerFixManager(HRServerRelease release) {
		super(release);
	}

	/**
	 * Requests with code "***" and keeps only the fixes marked installed. TreeSet sorts the names
	 * and merges duplicates.
	 */
	protected Set<String> getInstalledServerFixNames() throws IOException {
		HRMsgGetServerFixes message = new HRMsgGetServerFixes();
		message.addCode("***");
		HRResultGetServerFixes.Fix[] fixes = ((HRResultGetServerFixes) OpenHRServer.getContext().sendMessage(message))
				.getFixes();
		Set<String> set = new TreeSet<String>();
		for (int i = 0; i < fixes.length; i++) {
			if (fixes[i].isInstalled()) {
				set.add(fixes[i].getName());
			}
		}
		return set;
	}

	public String[] getProgramFixes(String programName) throws IOException {
		HRMsgGetProgramFixes message = new HRMsgGetProgramFixes(programName);
		return ((HRResultGetProgramFixes) OpenHRServer.getContext().sendMessage(message)).getFixes();
	}

	/**
	 * Fetches the program's fixes anew on each call and returns true on the first exact name
	 * match. An empty list gives false.
	 */
	public boolean hasProgramFix(String programName, HRFeature feature) throws IOException {
		String[] fixes = getProgramFixes(programName);
		for (int i = 0; i < fixes.length; i++) {
			String curFixName = fixes[i];
			if (curFixName.equals(feature.getFixName()))
				return true;
		}
		return false;
	}

	protected boolean cacheEnabled() {
		return false;
	}
}
