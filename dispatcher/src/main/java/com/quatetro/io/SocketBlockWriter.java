package com.quatetro.io;

import java.io.IOException;
import java.io.Writer;

/**
 * Writes messages in the block framing that {@link SocketBlockReader} reads: blocks of at most
 * <code>blockSize</code> characters, each preceded by its length as 5 decimal digits, and the empty
 * block "00000" at the end of each message.
 * <p>
 * Characters are buffered until a block is full, {@link #flush()} sends a partial block, and
 * {@link #close()} ends the current message: it sends the pending characters and the end block,
 * then flushes the wrapped writer without closing it. The writer stays usable: the next write
 * begins a new message. Closing again before anything new is written does nothing, except that a
 * message is always ended once, even when nothing was written to it (an empty message).
 */
public class SocketBlockWriter extends Writer {

	private static final String END_OF_MESSAGE = "00000";

	private final Writer out;

	private final char[] buf;

	private int count;

	/** True while the current message has not been ended. */
	private boolean open = true;

	/**
	 * @param blockSize the largest number of characters per block, limited to 1 to 99999
	 * @param out the wrapped writer
	 */
	public SocketBlockWriter(int blockSize, Writer out) {
		this.out = out;
		this.buf = new char[Math.max(1, Math.min(blockSize, SocketBlockReader.MAX_BLOCK_LENGTH))];
	}

	@Override
	public void write(char[] cbuf, int off, int len) throws IOException {
		if (off < 0 || len < 0 || off + len > cbuf.length) {
			throw new IndexOutOfBoundsException();
		}
		open = true;
		while (len > 0) {
			if (count == buf.length) {
				writeBlock();
			}
			int n = Math.min(len, buf.length - count);
			System.arraycopy(cbuf, off, buf, count, n);
			count += n;
			off += n;
			len -= n;
		}
	}

	@Override
	public void write(int c) throws IOException {
		write(new char[] { (char) c }, 0, 1);
	}

	@Override
	public void flush() throws IOException {
		writeBlock();
		out.flush();
	}

	/**
	 * Ends the current message; the wrapped writer stays open.
	 */
	@Override
	public void close() throws IOException {
		if (open) {
			writeBlock();
			out.write(END_OF_MESSAGE);
			out.flush();
			open = false;
		}
	}

	private void writeBlock() throws IOException {
		if (count > 0) {
			String length = Integer.toString(count);
			for (int i = length.length(); i < SocketBlockReader.LENGTH_DIGITS; i++) {
				out.write('0');
			}
			out.write(length);
			out.write(buf, 0, count);
			count = 0;
		}
	}
}
