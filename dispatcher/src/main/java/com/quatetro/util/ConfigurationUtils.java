package com.quatetro.util;

import org.apache.commons.configuration.Configuration;

/**
 * Configuration helpers.
 */
public final class ConfigurationUtils {

    private ConfigurationUtils() {
    }

    /** All the <code>key=value</code> pairs of the configuration, one per line. */
    public static String toString(Configuration conf) {
        return org.apache.commons.configuration.ConfigurationUtils.toString(conf);
    }
}
