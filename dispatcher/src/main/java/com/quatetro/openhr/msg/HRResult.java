package com.quatetro.openhr.msg;

import com.quatetro.openhr.IHRSession;

import java.io.IOException;
import java.io.Reader;

/**
 * Base of the results that read the reply to an {@link HRMessage}. The sender gives it the
 * session and conversation of the request before it reads.
 */
public abstract class HRResult {

	private IHRSession session;

	private String conversation;

	/**
	 * Reads the reply to the given request from the reader, which ends with the reply.
	 */
	public abstract void read(Reader in, HRMessage request) throws IOException;

	public IHRSession getSession() {
		return session;
	}

	public void setSession(IHRSession session) {
		this.session = session;
	}

	public String getConversation() {
		return conversation;
	}

	public void setConversation(String conversation) {
		this.conversation = conversation;
	}
}
