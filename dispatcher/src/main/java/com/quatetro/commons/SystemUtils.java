package com.quatetro.commons;

import com.quatetro.logging.Log;
import com.quatetro.logging.LogFactory;
import com.quatetro.util.TString;

import java.util.TreeSet;

/**
 * Runtime environment helpers.
 */
public final class SystemUtils {

    private static final Log logger = LogFactory.getLog("commons");

    private SystemUtils() {
    }

    /** Logs the JVM system properties, sorted by name, one <code>name=value</code> line each (info level). */
    public static void logProperties() {
        if (logger.isInfoEnabled()) {
            StringBuffer buffer = new StringBuffer("System properties:");
            for (String name : new TreeSet<String>(System.getProperties().stringPropertyNames())) {
                TString.appendLine(buffer);
                TString.appendIndent(buffer, name, 1).append('=').append(System.getProperty(name));
            }
            logger.info(buffer.toString());
        }
    }
}
