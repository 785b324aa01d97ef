/*
 * Counts the characters passed to the wrapped writer, adding only after each write returns, so a
 * write that throws is not counted.
 */
package com.quatetro.commons.io;

import java.io.FilterWriter;
import java.io.IOException;
import java.io.Writer;

/**
 * Counts the characters written through it.
 */
public class CountingWriter extends FilterWriter {

    private long count;

    public CountingWriter(Writer out) {
        super(out);
    }

    @Override
    public void write(int c) throws IOException {
        super.write(c);
        count++;
    }

    @Override
    public void write(char[] cbuf, int off, int len) throws IOException {
        super.write(cbuf, off, len);
        count += len;
    }

    /**
     * Writer's write(String) and write(char[]) delegate to the offset forms, so each write path is
     * counted once.
     */
    @Override
    public void write(String str, int off, int len) throws IOException {
        super.write(str, off, len);
        count += len;
    }

    public long getCount() {
        return count;
    }
}
