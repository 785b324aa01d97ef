package com.quatetro.logging;

import org.apache.log4j.LogManager;
import org.apache.log4j.PropertyConfigurator;

/**
 * The log4j configuration of the process: {@link #configure(String)} loads a log4j properties file, in which
 * <code>${hrjmods.log.dir}</code> names the logs directory of the home.
 */
public final class LogConfig {

    LogConfig() {
    }

    public void configure(String configurationFilePath) {
        PropertyConfigurator.configure(configurationFilePath);
    }

    public void reset() {
        LogManager.resetConfiguration();
    }
}
