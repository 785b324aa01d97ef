package com.quatetro.io;

import com.quatetro.openhr.IHRItem;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.Reader;
import java.io.Serializable;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * Reads typed fields from a reader, with the conventions of {@link HRWriterHelper} and of the
 * dispatcher's messages: fixed-width strings (not trimmed), zero-padded unsigned numbers, variable
 * strings (a zero-padded length, then the text) and serialized Java objects. It reads exactly the
 * characters of each field and nothing ahead, so other readers can go on from where it stopped.
 * A field cut short by the end of the stream throws {@link EOFException}.
 */
public class HRReaderHelper {

	/** The packages of the values that the objects of clients' messages carry. */
	private static final Set<String> SERIALIZABLE_PACKAGES = new HashSet<String>(Arrays.asList("java.lang", "java.math",
			"java.util"));

	private final Reader in;

	public HRReaderHelper(Reader in) {
		this.in = in;
	}

	/**
	 * Skips exactly <code>n</code> characters.
	 */
	public void skip(long n) throws IOException {
		char[] buffer = new char[(int) Math.min(n, 1024)];
		while (n > 0) {
			int count = in.read(buffer, 0, (int) Math.min(n, buffer.length));
			if (count < 0) {
				throw new EOFException("End of stream with " + n + " characters left to skip");
			}
			n -= count;
		}
	}

	/**
	 * Reads <code>len</code> characters, fewer only if the stream ends.
	 * 
	 * @return the number of characters read, or -1 if the stream has ended
	 */
	public int read(char[] buffer, int off, int len) throws IOException {
		int done = 0;
		while (done < len) {
			int count = in.read(buffer, off + done, len - done);
			if (count < 0) {
				return done == 0 ? -1 : done;
			}
			done += count;
		}
		return done;
	}

	/**
	 * Reads one character.
	 */
	public char readChar() throws IOException {
		int c = in.read();
		if (c < 0) {
			throw new EOFException("End of stream instead of a character");
		}
		return (char) c;
	}

	/**
	 * Reads exactly <code>length</code> characters, untrimmed.
	 */
	public String readString(int length) throws IOException {
		char[] chars = new char[length];
		int count = read(chars, 0, length);
		if (count < length) {
			throw new EOFException("End of stream inside a field of " + length + " characters");
		}
		return new String(chars);
	}

	/**
	 * Reads a length of <code>lengthWidth</code> digits, then that many characters.
	 */
	public String readVariableString(int lengthWidth) throws IOException {
		return readString(readUnsignedInteger(lengthWidth));
	}

	/**
	 * Reads an unsigned number of <code>width</code> zero-padded digits.
	 */
	public int readUnsignedInteger(int width) throws IOException {
		return (int) readUnsignedLong(width);
	}

	/**
	 * Reads an unsigned number of <code>width</code> zero-padded digits.
	 */
	public long readUnsignedLong(int width) throws IOException {
		String digits = readString(width);
		for (int i = 0; i < digits.length(); i++) {
			if (digits.charAt(i) < '0' || digits.charAt(i) > '9') {
				throw new IOException("Invalid unsigned number <" + digits + ">");
			}
		}
		return width == 0 ? 0 : Long.parseLong(digits);
	}

	/**
	 * Reads an object written by {@link HRWriterHelper#writeSerializable(Serializable, int)}: a
	 * variable string of the Base64 text of its serialized form. A zero length gives null.
	 */
	public Serializable readSerializable(int lengthWidth) throws IOException, ClassNotFoundException {
		return readSerializable(lengthWidth, (Class<?>[]) null);
	}

	/**
	 * Reads, as {@link #readSerializable(int)} does, an object that a client sent. Given
	 * <code>carried</code>, only these types and their subtypes, those of
	 * {@link #SERIALIZABLE_PACKAGES}, and arrays of these or of primitives are read; any other gives an
	 * {@link InvalidClassException}.
	 */
	public Serializable readSerializable(int lengthWidth, final Class<?>... carried) throws IOException, ClassNotFoundException {
		String text = readVariableString(lengthWidth);
		if (text.isEmpty()) {
			return null;
		}
		byte[] bytes;
		try {
			bytes = Base64.getDecoder().decode(text);
		} catch (IllegalArgumentException e) {
			throw new IOException("Invalid serialized object: " + e.getMessage(), e);
		}
		ObjectInputStream objects = new ObjectInputStream(new ByteArrayInputStream(bytes)) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				Class<?> type = super.resolveClass(desc);
				Class<?> element = type;
				while (element.isArray()) {
					element = element.getComponentType();
				}
				if (carried == null || element.isPrimitive()
						|| SERIALIZABLE_PACKAGES.contains(StringUtils.substringBeforeLast(element.getName(), "."))) {
					return type;
				}
				for (Class<?> allowed : carried) {
					if (allowed.isAssignableFrom(element)) {
						return type;
					}
				}
				throw new InvalidClassException(element.getName(), "Not a type that messages carry");
			}
		};
		try {
			return (Serializable) objects.readObject();
		} finally {
			objects.close();
		}
	}

	/**
	 * Reads one cell of a row of R_EXTRACT_TECHNICAL_DATA, laid out by the {@link IHRItem.Type}
	 * code of its column:
	 * <ul>
	 * <li>1, alphanumeric: <code>size</code> characters, returned as a String without its
	 * trailing blanks</li>
	 * <li>2, numeric: <code>size</code> digits in zoned form (the last digit is A-I or Y when
	 * positive, J-R or Z when negative, a plain digit is positive), of which the last
	 * <code>decimal</code> are decimals, returned as a BigDecimal; e.g. "0012C" with 2 decimals is
	 * 1.23</li>
	 * <li>3, date: "YYYY-MM-DD", returned as a java.sql.Date</li>
	 * <li>4, time: "HH.MM.SS", returned as a java.sql.Time</li>
	 * <li>5, timestamp: "YYYY-MM-DD-HH.MM.SS", returned as a java.sql.Timestamp</li>
	 * <li>13 (and 14), text: a length of 4 digits, then the text, returned as a String</li>
	 * </ul>
	 * A cell of type 2 to 5 that is all blanks is null.
	 */
	public Object readValue(short type, short size, short decimal) throws IOException {
		if (type == IHRItem.Type.TEXT.getType() || type == IHRItem.Type.LONG_TEXT.getType()) {
			return readVariableString(4);
		}
		String cell;
		if (type == IHRItem.Type.ALPHANUMERIC.getType()) {
			return StringUtils.stripEnd(readString(size), " ");
		} else if (type == IHRItem.Type.NUMERIC.getType()) {
			cell = readString(size);
		} else if (type == IHRItem.Type.DATE.getType()) {
			cell = readString(10);
		} else if (type == IHRItem.Type.TIME.getType()) {
			cell = readString(8);
		} else if (type == IHRItem.Type.TIMESTAMP.getType()) {
			cell = readString(19);
		} else {
			throw new IOException("Unsupported item type <" + type + ">");
		}
		if (StringUtils.isBlank(cell)) {
			return null;
		}
		try {
			if (type == IHRItem.Type.NUMERIC.getType()) {
				return readZoned(cell, decimal);
			} else if (type == IHRItem.Type.DATE.getType()) {
				return Date.valueOf(cell);
			} else if (type == IHRItem.Type.TIME.getType()) {
				return Time.valueOf(cell.replace('.', ':'));
			} else {
				return Timestamp.valueOf(cell.substring(0, 10) + " " + cell.substring(11).replace('.', ':'));
			}
		} catch (IllegalArgumentException e) {
			throw new IOException("Invalid value <" + cell + "> for item type <" + type + ">", e);
		}
	}

	private static BigDecimal readZoned(String cell, int decimal) {
		char last = cell.charAt(cell.length() - 1);
		boolean negative = last == 'Z' || (last >= 'J' && last <= 'R');
		char digit = last;
		if (last == 'Y' || last == 'Z') {
			digit = '0';
		} else if (last >= 'A' && last <= 'I') {
			digit = (char) (last - 'A' + '1');
		} else if (last >= 'J' && last <= 'R') {
			digit = (char) (last - 'J' + '1');
		}
		BigInteger unscaled = new BigInteger(cell.substring(0, cell.length() - 1) + digit);
		return new BigDecimal(negative ? unscaled.negate() : unscaled, decimal);
	}
}
