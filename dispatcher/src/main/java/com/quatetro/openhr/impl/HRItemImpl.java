package com.quatetro.openhr.impl;

import com.quatetro.openhr.IHRItem;

/**
 * Helpers about HR Design items.
 */
public class HRItemImpl {

	private HRItemImpl() {
	}

	/**
	 * Readable form of an item type: the {@link IHRItem.Type} name (or the numeric code when no
	 * type has it), then the size in brackets when it is positive, with the decimals after a comma
	 * when they are positive. For example <code>ALPHANUMERIC(10)</code>, <code>NUMERIC(9,2)</code>,
	 * <code>DATE</code>.
	 */
	public static String typeAsString(short type, short size, short decimal) {
		String name = Short.toString(type);
		for (IHRItem.Type curType : IHRItem.Type.values()) {
			if (curType.getType() == type)
				name = curType.name();
		}
		if (size <= 0)
			return name;
		return name + "(" + size + (decimal > 0 ? "," + decimal : "") + ")";
	}
}
