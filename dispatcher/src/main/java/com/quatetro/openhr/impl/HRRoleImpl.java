package com.quatetro.openhr.impl;

import com.quatetro.openhr.IHRRole;

import java.io.EOFException;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

import org.apache.commons.lang.StringUtils;

/**
 * A role granted to a user, as R_OPEN_VIRTUAL_SESSION returns it and the <code>**LOGIN</code>
 * reply passes it on. On the wire a role is the role template on 20 characters then the role
 * parameter on 64 characters, both blank-padded: the same layout as a role of
 * S_OPEN_VIRTUAL_SESSION.
 */
public class HRRoleImpl implements IHRRole {

	private final String template;
	private final String parameter;

	/**
	 * Reads one role, exactly 84 characters, from the given reader. The fields are trimmed.
	 *
	 * @throws EOFException if the reader ends before the role does
	 */
	public HRRoleImpl(Reader in) throws IOException {
		template = read(in, 20).trim();
		parameter = read(in, 64).trim();
	}

	private static String read(Reader in, int length) throws IOException {
		char[] chars = new char[length];
		for (int offset = 0; offset < length;) {
			int count = in.read(chars, offset, length - offset);
			if (count < 0)
				throw new EOFException("End of stream while reading a role");
			offset += count;
		}
		return new String(chars);
	}

	/**
	 * Writes this role in the layout the constructor reads.
	 */
	public void write(Writer w) throws IOException {
		w.write(StringUtils.rightPad(template, 20));
		w.write(StringUtils.rightPad(parameter, 64));
	}
}
