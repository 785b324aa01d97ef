package com.quatetro.commons.io;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.Deflater;

/**
 * Compresses a byte stream block by block. The bytes written are buffered up to the block size; each full
 * buffer, and the buffered bytes at each {@link #flush()} and at {@link #close()}, are sent as one block:
 * <pre>
 * int (4 bytes, big-endian)  length n of the compressed data
 * int (4 bytes, big-endian)  length of the original data (1 to the block size)
 * n bytes                    the original data as one complete zlib stream ({@link Deflater}, default level)
 * </pre>
 * The stream ends with the underlying stream. {@link CompressedBlockInputStream} reads it back.
 */
public class CompressedBlockOutputStream extends OutputStream {

    private final DataOutputStream out;

    private final byte[] buffer;

    private final byte[] chunk = new byte[4096];

    private final Deflater deflater = new Deflater();

    private int count;

    private boolean closed;

    public CompressedBlockOutputStream(OutputStream out, int blockSize) {
        this.out = new DataOutputStream(new BufferedOutputStream(out, blockSize + 8));
        this.buffer = new byte[blockSize];
    }

    @Override
    public void write(int b) throws IOException {
        buffer[count++] = (byte) b;
        if (count == buffer.length) {
            writeBlock();
        }
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        while (len > 0) {
            int n = Math.min(len, buffer.length - count);
            System.arraycopy(b, off, buffer, count, n);
            count += n;
            off += n;
            len -= n;
            if (count == buffer.length) {
                writeBlock();
            }
        }
    }

    @Override
    public void flush() throws IOException {
        writeBlock();
        out.flush();
    }

    @Override
    public void close() throws IOException {
        if (!closed) {
            closed = true;
            try {
                flush();
            } finally {
                deflater.end();
                out.close();
            }
        }
    }

    private void writeBlock() throws IOException {
        if (count == 0) {
            return;
        }
        deflater.reset();
        deflater.setInput(buffer, 0, count);
        deflater.finish();
        ByteArrayOutputStream compressed = new ByteArrayOutputStream(count + 64);
        while (!deflater.finished()) {
            compressed.write(chunk, 0, deflater.deflate(chunk));
        }
        out.writeInt(compressed.size());
        out.writeInt(count);
        compressed.writeTo(out);
        count = 0;
    }
}
