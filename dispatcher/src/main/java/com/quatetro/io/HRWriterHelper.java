package com.quatetro.io;

import com.quatetro.dispatcher.message.HRMessage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.Writer;
import java.util.Base64;

/**
 * Writes typed fields to a writer, with the conventions of the dispatcher's messages: fixed-width
 * strings padded with blanks, lengths as zero-padded decimal numbers, and Java objects as the
 * Base64 text of their serialized form (see {@link #writeSerializable(Serializable, int)}).
 * Everything goes straight to the wrapped writer, which is neither flushed nor closed.
 */
public class HRWriterHelper {

	private final Writer out;

	public HRWriterHelper(Writer out) {
		this.out = out;
	}

	/**
	 * Writes the text as is; null writes nothing.
	 */
	public void writeString(String s) throws IOException {
		if (s != null) {
			out.write(s);
		}
	}

	/**
	 * Writes the text padded with blanks to <code>width</code> characters; null writes blanks.
	 * 
	 * @throws StringTooLongException if the text is longer than the width
	 */
	public void writeString(String s, int width) throws IOException {
		String value = s == null ? "" : s;
		if (value.length() > width) {
			throw new StringTooLongException(value, value.length(), width);
		}
		out.write(value);
		for (int i = value.length(); i < width; i++) {
			out.write(' ');
		}
	}

	/**
	 * Writes the length of the text as <code>lengthWidth</code> zero-padded digits, then the text;
	 * null writes a zero length.
	 * 
	 * @throws StringTooLongException if the length does not fit its width
	 */
	public void writeVariableString(String s, int lengthWidth) throws IOException {
		String value = s == null ? "" : s;
		HRMessage.addULong(out, value.length(), lengthWidth);
		out.write(value);
	}

	/**
	 * Writes the object serialized with {@link ObjectOutputStream}, as a variable string (see
	 * {@link #writeVariableString(String, int)}) holding the Base64 text (RFC 4648, no line breaks)
	 * of the serialized bytes. Null writes a zero length.
	 */
	public void writeSerializable(Serializable o, int lengthWidth) throws IOException {
		if (o == null) {
			writeVariableString(null, lengthWidth);
			return;
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream objects = new ObjectOutputStream(bytes);
		objects.writeObject(o);
		objects.close();
		writeVariableString(Base64.getEncoder().encodeToString(bytes.toByteArray()), lengthWidth);
	}

}
