package com.quatetro.openhr.security;

/**
 * Access a role has to a data section, one character in S_GET_DOSSIER_DATA replies:
 * <code>R</code> read only, <code>U</code> read and update.
 */
public enum AccessLevel {
	READ('R'),
	UPDATE('U');

	private final char value;

	private AccessLevel(char value) {
		this.value = value;
	}

	/**
	 * @return the level with this character, or null if none has it
	 */
	public static AccessLevel byValue(char value) {
		for (AccessLevel level : values()) {
			if (level.value == value)
				return level;
		}
		return null;
	}
}
