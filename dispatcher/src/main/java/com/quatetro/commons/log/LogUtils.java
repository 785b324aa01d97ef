package com.quatetro.commons.log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Level;

/**
 * Log configuration helpers.
 */
public final class LogUtils {

    private static final String LOGGER_KEY = "log4j.logger.com.quatetro";

    private LogUtils() {
    }

    /**
     * Rewrites the log4j properties file (or, when it does not exist, the class-path template) so that the
     * logger <code>com.quatetro</code> has the given level; its appenders are kept. The other lines are kept.
     *
     * @throws IllegalArgumentException if the level is not a log4j level name
     */
    public static void setLevel(String level, File log4jConfigFile, String templateResourcePath) throws IOException {
        Level newLevel = Level.toLevel(level, null);
        if (newLevel == null) {
            throw new IllegalArgumentException("Unknown log level <" + level + ">");
        }
        List<String> lines;
        if (log4jConfigFile.isFile()) {
            lines = FileUtils.readLines(log4jConfigFile, StandardCharsets.ISO_8859_1);
        } else {
            try (InputStream in = LogUtils.class.getResourceAsStream(templateResourcePath)) {
                if (in == null) {
                    throw new IOException("Log configuration template <" + templateResourcePath + "> not found");
                }
                lines = IOUtils.readLines(in, StandardCharsets.ISO_8859_1);
            }
        }
        String line = LOGGER_KEY + "=" + newLevel;
        int index = 0;
        while (index < lines.size() && !LOGGER_KEY.equals(StringUtils.substringBefore(lines.get(index), "=").trim())) {
            index++;
        }
        if (index < lines.size()) {
            String appenders = StringUtils.substringAfter(lines.get(index), ",");
            lines.set(index, appenders.isEmpty() ? line : line + "," + appenders);
        } else {
            lines.add(line);
        }
        FileUtils.writeLines(log4jConfigFile, StandardCharsets.ISO_8859_1.name(), lines);
    }
}
