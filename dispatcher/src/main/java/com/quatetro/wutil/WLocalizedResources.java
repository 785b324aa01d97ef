package com.quatetro.wutil;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * A set of localized strings: the class-path properties file <code>/&lt;bundle&gt;_&lt;language&gt;.properties</code>
 * (UTF-8) of the given one-letter HR language, else that of the default language
 * ({@link WStringXmlRes#setDefaultLanguage(String)}); a key found in neither gives the caller's default text.
 */
public class WLocalizedResources {

    private final Properties strings = new Properties();

    private WLocalizedResources() {
    }

    public static WLocalizedResources getLocalizedResources(String bundleName, char language) {
        WLocalizedResources resources = new WLocalizedResources();
        if (!resources.load(bundleName, String.valueOf(language))) {
            String defaultLanguage = WStringXmlRes.getDefaultLanguage();
            if (defaultLanguage != null) {
                resources.load(bundleName, defaultLanguage);
            }
        }
        return resources;
    }

    public String getString(String key, String defaultValue) {
        return strings.getProperty(key, defaultValue);
    }

    private boolean load(String bundleName, String language) {
        try (InputStream in = WLocalizedResources.class.getResourceAsStream("/" + bundleName + "_" + language + ".properties")) {
            if (in == null) {
                return false;
            }
            strings.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
