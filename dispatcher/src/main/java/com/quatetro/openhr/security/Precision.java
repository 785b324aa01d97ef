package com.quatetro.openhr.security;

/**
 * Precision level asked for a virtual session, sent as one digit in S_OPEN_VIRTUAL_SESSION:
 * levels 1 to 3.
 */
public enum Precision {
	LEVEL_ONE(1),
	LEVEL_TWO(2),
	LEVEL_THREE(3);

	private final int value;

	private Precision(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	/**
	 * @return the level with this value, or null if none has it
	 */
	public static Precision byValue(int value) {
		for (Precision precision : values()) {
			if (precision.value == value)
				return precision;
		}
		return null;
	}
}
