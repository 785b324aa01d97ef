package com.quatetro.commons.io;

import java.io.FilterReader;
import java.io.IOException;
import java.io.Reader;

/**
 * Counts the characters read or skipped through it. {@link #reset()} also brings the count back to its
 * value at the last {@link #mark(int)} (0 when the mark was set on the wrapped reader before wrapping).
 */
public class CountingReader extends FilterReader {

    private long count;

    private long markedCount;

    public CountingReader(Reader in) {
        super(in);
    }

    @Override
    public int read() throws IOException {
        int c = super.read();
        if (c >= 0) {
            count++;
        }
        return c;
    }

    @Override
    public int read(char[] cbuf, int off, int len) throws IOException {
        int n = super.read(cbuf, off, len);
        if (n > 0) {
            count += n;
        }
        return n;
    }

    @Override
    public long skip(long n) throws IOException {
        long skipped = super.skip(n);
        count += skipped;
        return skipped;
    }

    @Override
    public void mark(int readAheadLimit) throws IOException {
        super.mark(readAheadLimit);
        markedCount = count;
    }

    @Override
    public void reset() throws IOException {
        super.reset();
        count = markedCount;
    }

    public long getCount() {
        return count;
    }
}
