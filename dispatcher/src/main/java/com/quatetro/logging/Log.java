package com.quatetro.logging;

import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Properties;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Logger of the server, backed by a log4j 1.2 logger (obtained from {@link LogFactory}). The first argument of
 * <code>info</code>, <code>warn</code>, <code>error</code> and <code>fatal</code> is normally a 4-digit message
 * code: its text is looked up in the message catalogue <code>com/quatetro/logging/messages.properties</code>,
 * filled with the params as a {@link MessageFormat} pattern and emitted as <code>"[code] text"</code>;
 * placeholders with no param are filled with the message of the throwable, if any, else left empty.
 * A first argument that is not a known code is logged as plain text, formatted with the params if there are
 * any. Usable before log4j is configured (log4j binds the appenders at each call).
 */
public final class Log {

    private static final String FQCN = Log.class.getName();

    private static final Properties CATALOGUE = new Properties();

    static {
        try (InputStream in = Log.class.getResourceAsStream("messages.properties")) {
            if (in != null) {
                CATALOGUE.load(in);
            }
        } catch (IOException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private final Logger logger;

    Log(String name) {
        this.logger = Logger.getLogger(name);
    }

    public boolean isDebugEnabled() {
        return logger.isDebugEnabled();
    }

    public boolean isInfoEnabled() {
        return logger.isInfoEnabled();
    }

    public boolean isErrorEnabled() {
        return logger.isEnabledFor(Level.ERROR);
    }

    public void debug(String message) {
        log(Level.DEBUG, message, null, null);
    }

    public void debug(String message, Throwable t) {
        log(Level.DEBUG, message, t, null);
    }

    public void info(String code, Object... params) {
        log(Level.INFO, code, null, params);
    }

    public void warn(String code, Object... params) {
        log(Level.WARN, code, null, params);
    }

    public void error(String code, Object... params) {
        log(Level.ERROR, code, null, params);
    }

    public void error(String code, Throwable t, Object... params) {
        log(Level.ERROR, code, t, params);
    }

    public void fatal(String code, Object... params) {
        log(Level.FATAL, code, null, params);
    }

    public void fatal(String code, Throwable t, Object... params) {
        log(Level.FATAL, code, t, params);
    }

    private void log(Level level, String code, Throwable t, Object[] params) {
        if (!logger.isEnabledFor(level)) {
            return;
        }
        String text = code == null ? null : CATALOGUE.getProperty(code);
        String message;
        if (text != null) {
            message = "[" + code + "] " + format(text, t, params);
        } else if (params != null && params.length > 0) {
            message = format(code, t, params);
        } else {
            message = code;
        }
        logger.log(FQCN, level, message, t);
    }

    private static String format(String pattern, Throwable t, Object[] params) {
        MessageFormat format = new MessageFormat(pattern);
        Object[] args = params == null ? new Object[0] : params;
        int count = format.getFormatsByArgumentIndex().length;
        if (args.length < count) {
            int given = args.length;
            args = Arrays.copyOf(args, count);
            Arrays.fill(args, given, count, t == null || t.getMessage() == null ? "" : t.getMessage());
        }
        return format.format(args);
    }
}
