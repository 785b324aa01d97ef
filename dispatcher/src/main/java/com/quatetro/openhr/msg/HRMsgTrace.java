package com.quatetro.openhr.msg;

/**
 * The *TRACE request: the 189-character header, then one character naming the
 * {@link Action} on the request trace of the dispatcher.
 */
public final class HRMsgTrace {

	/**
	 * What a *TRACE request asks for, sent as the character of {@link #getId()}.
	 */
	public enum Action {
		/** Start tracing requests: 'E'. */
		ENABLE('E'),
		/** Stop tracing requests and return the trace: 'D'. */
		DISABLE('D'),
		/** Tell whether requests are traced: 'S'. */
		GET_STATE('S');

		private final char id;

		private Action(char id) {
			this.id = id;
		}

		public char getId() {
			return id;
		}

		/**
		 * @throws IllegalArgumentException if no action has this id
		 */
		public static Action byId(char id) {
			for (Action action : values()) {
				if (action.id == id) {
					return action;
				}
			}
			throw new IllegalArgumentException("Unknown trace action <" + id + ">");
		}
	}

	private HRMsgTrace() {
	}
}
