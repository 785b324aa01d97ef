package com.quatetro.dispatcher.utils;

/**
 * This class provides the behavior to kill a process on i5/OS
 */
public class AS400 {
	static {
		// The native kill method needs this library loaded before its first call.
		System.loadLibrary("JOBSTOP");
	}

	/**
	 * Kills the given process
	 * @param pid integer value of the pid to kill
	 */
	public native static void kill(int pid);
	
	/**
	 * Kills the given process
	 * @param pid pid to kill
	 */
	public static void kill(String pid) {
		// A non-numeric pid throws NumberFormatException before any native call.
		kill(Integer.parseInt(pid));
	}

}
