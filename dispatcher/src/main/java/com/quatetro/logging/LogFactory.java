package com.quatetro.logging;

/**
 * Gives the loggers of the modules and the log configuration. The log4j logger of module <code>m</code> is
 * <code>com.quatetro.m</code>, that of its category <code>c</code> is <code>com.quatetro.m.c</code>.
 */
public final class LogFactory {

    private static final LogConfig CONFIG = new LogConfig();

    private LogFactory() {
    }

    public static Log getLog(String moduleId) {
        return new Log("com.quatetro." + moduleId);
    }

    public static Log getLog(String moduleId, String category) {
        return new Log("com.quatetro." + moduleId + "." + category);
    }

    public static LogConfig getLogConfig() {
        return CONFIG;
    }
}
