package com.quatetro.io;

import java.io.EOFException;
import java.io.IOException;
import java.io.Reader;

/**
 * Reads one message written by {@link SocketBlockWriter} from a character stream.
 * <p>
 * Framing: a message is a sequence of blocks. Each block is its length, written as 5 decimal
 * digits ("00001" to "99999"), followed by exactly that many characters. The empty block "00000"
 * ends the message. For example, "ABC" followed by the end of the message is "00003ABC00000".
 * <p>
 * {@link #read(char[], int, int)} returns -1 at the end of the message while the wrapped stream
 * stays open, and it fills the whole request unless the message ends first. Nothing past the end
 * of the message is consumed, and the constructor reads nothing, so several readers can be used
 * one after the other on the same stream. A stream that ends on a block boundary also ends the
 * message; one that ends inside a block throws {@link EOFException}.
 * <p>
 * {@link #mark(int)} and {@link #reset()} work as in {@link java.io.BufferedReader}: the mark
 * survives any number of resets until more than the given number of characters have been read
 * past it. {@link #close()} does not close the wrapped reader.
 */
public class SocketBlockReader extends Reader {

	/** Number of digits of a block length. */
	static final int LENGTH_DIGITS = 5;

	/** Largest block length that fits the length field. */
	static final int MAX_BLOCK_LENGTH = 99999;

	private final Reader in;

	/** Characters of the current block, preceded by those kept for the mark. */
	private char[] buf = new char[0];

	private int pos;

	private int count;

	private int markPos = -1;

	private int markLimit;

	/** Set once the end of the message has been read. */
	private boolean ended;

	public SocketBlockReader(Reader in) {
		this.in = in;
	}

	@Override
	public int read(char[] cbuf, int off, int len) throws IOException {
		if (off < 0 || len < 0 || off + len > cbuf.length) {
			throw new IndexOutOfBoundsException();
		}
		if (len == 0) {
			return 0;
		}
		int done = 0;
		while (done < len) {
			if (pos >= count && !fill()) {
				break;
			}
			int n = Math.min(len - done, count - pos);
			System.arraycopy(buf, pos, cbuf, off + done, n);
			pos += n;
			done += n;
		}
		return done == 0 ? -1 : done;
	}

	@Override
	public boolean markSupported() {
		return true;
	}

	@Override
	public void mark(int readAheadLimit) {
		markPos = pos;
		markLimit = readAheadLimit;
	}

	@Override
	public void reset() throws IOException {
		if (markPos < 0) {
			throw new IOException("Stream not marked or mark invalidated");
		}
		pos = markPos;
	}

	/**
	 * Ends the use of this reader; the wrapped reader stays open.
	 */
	@Override
	public void close() {
		markPos = -1;
	}

	/**
	 * Reads the next block after the characters kept for the mark. Returns false at the end of the
	 * message.
	 */
	private boolean fill() throws IOException {
		if (ended) {
			return false;
		}
		int length = readBlockLength();
		if (length <= 0) {
			ended = true;
			return false;
		}
		if (markPos >= 0 && pos - markPos > markLimit) {
			markPos = -1;
		}
		int keep = markPos >= 0 ? markPos : count;
		int kept = count - keep;
		char[] target = kept + length > buf.length ? new char[kept + length] : buf;
		System.arraycopy(buf, keep, target, 0, kept);
		buf = target;
		pos -= keep;
		count = kept;
		if (markPos >= 0) {
			markPos = 0;
		}
		if (readFully(buf, count, length) < length) {
			throw new EOFException("Stream ended inside a block of " + length + " characters");
		}
		count += length;
		return true;
	}

	/**
	 * Returns the length of the next block, 0 for the end-of-message block, -1 if the stream ends.
	 */
	private int readBlockLength() throws IOException {
		char[] digits = new char[LENGTH_DIGITS];
		int n = readFully(digits, 0, LENGTH_DIGITS);
		if (n == 0) {
			return -1;
		}
		if (n < LENGTH_DIGITS) {
			throw new EOFException("Stream ended inside a block header");
		}
		int length = 0;
		for (char c : digits) {
			if (c < '0' || c > '9') {
				throw new IOException("Invalid block header <" + new String(digits) + ">");
			}
			length = length * 10 + (c - '0');
		}
		return length;
	}

	private int readFully(char[] b, int off, int len) throws IOException {
		int done = 0;
		while (done < len) {
			int n = in.read(b, off + done, len - done);
			if (n < 0) {
				break;
			}
			done += n;
		}
		return done;
	}
}
