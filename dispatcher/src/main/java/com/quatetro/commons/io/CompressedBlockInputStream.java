/*
 * Decompresses a stream of length-prefixed zlib blocks, holding one decompressed block at a time
 * in a reused array. Both read methods call fill, which reads and inflates blocks until one has
 * bytes left. They then serve bytes from position up to limit.
 */
package com.quatetro.commons.io;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Reads the blocks written by {@link CompressedBlockOutputStream} (see there for the format) and gives back the
 * original bytes. A read returns the bytes left in the current block, reading the next block only when the
 * current one is used up; the stream ends when the underlying stream ends between two blocks.
 */
public class CompressedBlockInputStream extends InputStream {

    private final DataInputStream in;

    private final Inflater inflater = new Inflater();

    /**
     * Grows to the largest block length seen and is reused; only its first limit bytes belong to
     * the current block.
     */
    private byte[] block = new byte[0];

    private int position;

    private int limit;

    private boolean closed;

    public CompressedBlockInputStream(InputStream in) {
        this.in = new DataInputStream(new BufferedInputStream(in));
    }

    @Override
    public int read() throws IOException {
        // Masking maps the signed byte to 0..255, so -1 can only mean end of stream.
        return fill() ? block[position++] & 0xff : -1;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (len == 0) {
            return 0;
        }
        if (!fill()) {
            return -1;
        }
        // Returns at most the rest of the current block: with 5 bytes decoded, a read of 3 returns
        // 3 and the next returns 2, even when more blocks follow.
        int n = Math.min(len, limit - position);
        System.arraycopy(block, position, b, off, n);
        position += n;
        return n;
    }

    @Override
    public int available() {
        return limit - position;
    }

    @Override
    public void close() throws IOException {
        if (!closed) {
            closed = true;
            inflater.end();
            in.close();
        }
    }

    private boolean fill() throws IOException {
        while (position == limit) {
            int compressedLength;
            try {
                // Only an end of stream before a block header ends the data; an end inside the
                // header or the data throws EOFException to the caller.
                compressedLength = in.readInt();
            } catch (EOFException e) {
                return false;
            }
            int length = in.readInt();
            if (compressedLength < 0 || length < 0) {
                throw new IOException("Invalid compressed block header");
            }
            byte[] compressed = new byte[compressedLength];
            in.readFully(compressed);
            if (block.length < length) {
                block = new byte[length];
            }
            // Each block is a separate complete zlib stream, so the inflater starts afresh for
            // each one.
            inflater.reset();
            inflater.setInput(compressed);
            try {
                // Getting fewer bytes than the header's length means the block is corrupt or cut
                // short.
                if (inflater.inflate(block, 0, length) != length) {
                    throw new IOException("Invalid compressed block");
                }
            } catch (DataFormatException e) {
                throw new IOException("Invalid compressed block", e);
            }
            position = 0;
            limit = length;
        }
        return true;
    }
}
