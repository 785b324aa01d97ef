package com.quatetro.openhr;

import com.quatetro.logging.Log;
import com.quatetro.logging.LogFactory;

/**
 * Shared loggers for the OpenHR client module (the sending side of the in-process connection).
 */
public interface OPHRCLogger {
	public final static String MODULEID = "ophrc";

	/**
	 * The module's root logger.
	 */
	public final static Log main = LogFactory.getLog(MODULEID);
}
