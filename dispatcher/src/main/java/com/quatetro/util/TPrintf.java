package com.quatetro.util;

import java.util.Locale;

/**
 * C-style formatting (the {@link java.util.Formatter} syntax), locale independent.
 */
public final class TPrintf {

    private TPrintf() {
    }

    public static String format(String format, Object[] args) {
        return String.format(Locale.ROOT, format, args);
    }
}
