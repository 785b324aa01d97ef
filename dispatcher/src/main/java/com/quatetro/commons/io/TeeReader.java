/*
 * Reader filter that mirrors what it reads into a branch writer, so the branch holds exactly the
 * characters the caller consumed.
 */
package com.quatetro.commons.io;

import java.io.FilterReader;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

/**
 * Copies every character read (or skipped) from the wrapped reader to a branch writer. {@link #close()} closes
 * the reader and, when asked at construction, the branch.
 */
public class TeeReader extends FilterReader {

    private final Writer branch;

    private final boolean closeBranch;

    public TeeReader(Reader in, Writer branch, boolean closeBranch) {
        super(in);
        this.branch = branch;
        this.closeBranch = closeBranch;
    }

    @Override
    public int read() throws IOException {
        int c = super.read();
        if (c >= 0) {
            branch.write(c);
        }
        return c;
    }

    @Override
    public int read(char[] cbuf, int off, int len) throws IOException {
        int n = super.read(cbuf, off, len);
        if (n > 0) {
            branch.write(cbuf, off, n);
        }
        return n;
    }

    @Override
    public long skip(long n) throws IOException {
        // Skipping goes through read, so skipped characters also reach the branch. The buffer
        // holds at most 1024 characters: skip(2500) reads 1024, 1024, then 452. A zero or negative
        // count skips nothing.
        char[] buffer = new char[(int) Math.min(Math.max(n, 0), 1024)];
        long skipped = 0;
        while (skipped < n) {
            int count = read(buffer, 0, (int) Math.min(n - skipped, buffer.length));
            if (count < 0) {
                break;
            }
            skipped += count;
        }
        return skipped;
    }

    @Override
    public void close() throws IOException {
        try {
            // The finally block closes the branch even when closing the reader throws.
            super.close();
        } finally {
            if (closeBranch) {
                branch.close();
            }
        }
    }
}
