package com.quatetro.util;

/**
 * JVM system properties that switch features off; each property is named after its constant, e.g.
 * <code>-DOPENHR_SERVER_DISABLE_COMPRESSION=true</code>.
 */
public enum HRSystemProperty {

    /** Skips the ping of a newly started HR Design server process. */
    OPENHR_SERVER_SKIP_BHR_PING,
    /** Disables the compression of the client connections. */
    OPENHR_SERVER_DISABLE_COMPRESSION,
    /** Accepts client messages whatever their nature. */
    OPENHR_SERVER_DISABLE_SECURITY_CHECK;

    /** The raw value of the property, null when unset. */
    public String getValue() {
        return System.getProperty(name());
    }

    /** True unless the property is set to "true" (ignoring case). */
    public boolean isFalse() {
        return !Boolean.parseBoolean(getValue());
    }
}
