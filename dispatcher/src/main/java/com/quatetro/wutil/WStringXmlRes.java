package com.quatetro.wutil;

/**
 * Process-wide setting of the string resources: the default HR language (one letter), used by
 * {@link WLocalizedResources} when a resource set has no file in the requested language.
 */
public final class WStringXmlRes {

    private static volatile String defaultLanguage;

    private WStringXmlRes() {
    }

    public static void setDefaultLanguage(String language) {
        defaultLanguage = language;
    }

    static String getDefaultLanguage() {
        return defaultLanguage;
    }
}
