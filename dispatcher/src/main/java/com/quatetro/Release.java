package com.quatetro;

/**
 * Version identity of this server build. {@link #ShortVersion} is the version as dotted numbers
 * (<code>major.minor.patch</code>, at most 6 characters: the format of the minimum client version field of
 * R_VERSION), compared at start-up with the minimum client version of the HR Design server;
 * {@link #LongVersion} is the text shown at start-up and returned by the version services.
 */
public final class Release {

    public static final String ShortVersion = "1.0.0";

    public static final String LongVersion = ShortVersion;

    private Release() {
    }
}
