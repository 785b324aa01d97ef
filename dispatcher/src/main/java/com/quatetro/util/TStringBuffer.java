package com.quatetro.util;

/**
 * A growable character buffer (the part of {@link StringBuilder} the message classes use).
 */
public class TStringBuffer {

    private final StringBuilder buffer;

    public TStringBuffer(int capacity) {
        this.buffer = new StringBuilder(capacity);
    }

    public TStringBuffer append(char c) {
        buffer.append(c);
        return this;
    }

    @Override
    public String toString() {
        return buffer.toString();
    }
}
