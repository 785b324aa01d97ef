package com.quatetro.openhr.msg;

/**
 * The reply to a *TRACE request: the action character, then the {@link State} character, then,
 * when disabling a trace that was enabled, the trace as an 8-digit length and its text.
 */
public final class HRResultTrace {

	/**
	 * State of the request trace after a *TRACE request, sent as the character of {@link #getId()}:
	 * a capital letter when the request changed it or asked for it, the small letter when it was
	 * already so.
	 */
	public enum State {
		ENABLED('E'),
		DISABLED('D'),
		ALREADY_ENABLED('e'),
		ALREADY_DISABLED('d');

		private final char id;

		private State(char id) {
			this.id = id;
		}

		public char getId() {
			return id;
		}
	}

	private HRResultTrace() {
	}
}
