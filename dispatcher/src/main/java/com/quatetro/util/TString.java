package com.quatetro.util;

import org.apache.commons.lang.StringUtils;

/**
 * String helpers for the fixed-width fields of the HR protocol and for the multi-line descriptions of the
 * messages (indentation of two spaces per level, platform line separator).
 */
public final class TString {

    private static final String INDENT = "  ";

    private static final String LINE_SEPARATOR = System.getProperty("line.separator");

    private TString() {
    }

    /** Appends the indentation of the given level, then the text; returns the buffer. */
    public static StringBuffer appendIndent(StringBuffer buf, String text, int level) {
        return buf.append(StringUtils.repeat(INDENT, level)).append(text);
    }

    /** Appends a line separator; returns the buffer. */
    public static StringBuffer appendLine(StringBuffer buf) {
        return buf.append(LINE_SEPARATOR);
    }

    /** Returns the indentation of the given level, the text and a line separator. */
    public static String addIndentLine(String text, int level) {
        return StringUtils.repeat(INDENT, level) + text + LINE_SEPARATOR;
    }

    /** True for null or "". */
    public static boolean isEmpty(String s) {
        return StringUtils.isEmpty(s);
    }

    /** True for null, "" or blanks only. */
    public static boolean isSpace(String s) {
        return StringUtils.isBlank(s);
    }

    /** The characters of a fixed-width field as a String, without leading and trailing blanks. */
    public static String trim(char[] chars) {
        return new String(chars).trim();
    }

    /**
     * Replaces the positional tokens <code>%1</code>, <code>%2</code>... of the pattern by the matching
     * argument; a token with no matching argument is kept as it is.
     */
    public static String format(String pattern, Object... args) {
        StringBuilder result = new StringBuilder(pattern.length() + 32);
        int i = 0;
        while (i < pattern.length()) {
            char c = pattern.charAt(i);
            int end = i + 1;
            while (c == '%' && end < pattern.length() && Character.isDigit(pattern.charAt(end))) {
                end++;
            }
            int index = end > i + 1 ? Integer.parseInt(pattern.substring(i + 1, end)) : 0;
            if (index >= 1 && index <= args.length) {
                result.append(args[index - 1]);
                i = end;
            } else {
                result.append(c);
                i++;
            }
        }
        return result.toString();
    }

    public static String toString(int i) {
        return Integer.toString(i);
    }

    /** "true" or "false". */
    public static String toString(boolean b) {
        return Boolean.toString(b);
    }

    /** The string itself, or "" for null. */
    public static String toString(String s) {
        return s == null ? "" : s;
    }
}
