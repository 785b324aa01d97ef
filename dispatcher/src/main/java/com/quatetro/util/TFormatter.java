package com.quatetro.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

/**
 * Timestamp formats; each call returns a new instance (a {@link DateFormat} is not thread-safe).
 */
public final class TFormatter {

    private TFormatter() {
    }

    /** ISO 8601: <code>yyyy-MM-dd'T'HH:mm:ss.SSS</code>. */
    public static DateFormat getIsoTimestampFormat() {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
    }

    /** SQL (DB2) timestamp: <code>yyyy-MM-dd-HH.mm.ss.SSS</code>, usable in file names. */
    public static DateFormat getSqlTimestampFormat() {
        return new SimpleDateFormat("yyyy-MM-dd-HH.mm.ss.SSS");
    }
}
