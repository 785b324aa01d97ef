package com.quatetro.openhr.msg;

import com.quatetro.openhr.IHRSession;

import java.io.IOException;
import java.io.Writer;

/**
 * Base of the messages that a client sends through an
 * {@link com.quatetro.openhr.socket.IMessageSender}: a message writes itself (its 189-character
 * header, then its body) and creates the result that reads the reply. The session and the
 * conversation it belongs to, if any, are handed on to that result.
 */
public abstract class HRMessage {

	/**
	 * Security nature of a message, which each message server allows or not. In the
	 * configuration of hosted services they are named "normal", "sensitive" and "privilegied";
	 * on the wire they are the numbers of {@link #getValue()}.
	 */
	public enum Nature {
		/** Ordinary requests. */
		NORMAL(0),
		/** Requests that carry credentials. */
		SENSITIVE(1),
		/** Requests made with the rights of the technical user. */
		PRIVILEGIED(2);

		private final int value;

		private Nature(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}

	private IHRSession session;

	private String conversation;

	/**
	 * Writes the whole message.
	 */
	public abstract void write(Writer out) throws IOException;

	/**
	 * @return a new result able to read the reply to this message
	 */
	public abstract HRResult createResult();

	/**
	 * @return the session this message belongs to, or null
	 */
	public IHRSession getSession() {
		return session;
	}

	public void setSession(IHRSession session) {
		this.session = session;
	}

	/**
	 * @return the id of the conversation this message belongs to, or null
	 */
	public String getConversation() {
		return conversation;
	}

	public void setConversation(String conversation) {
		this.conversation = conversation;
	}
}
