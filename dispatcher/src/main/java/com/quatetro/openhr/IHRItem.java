package com.quatetro.openhr;

/**
 * An item (column) of an HR Design data section. Only its {@link Type} is used by the dispatcher.
 */
public interface IHRItem {

	/**
	 * Item types, as the HR Design server names them with one letter in the column descriptors
	 * of R_EXTRACT_TECHNICAL_DATA, and their numeric codes:
	 * <ul>
	 * <li><code>A</code> alphanumeric text, code 1</li>
	 * <li><code>N</code> decimal number (size digits, of which decimal after the point), code 2</li>
	 * <li><code>D</code> date, code 3</li>
	 * <li><code>H</code> time, code 4</li>
	 * <li><code>T</code> timestamp, code 5</li>
	 * <li><code>X</code> variable-length text, code 13</li>
	 * <li><code>L</code> long variable-length text, code 14; its cells are encoded like code 13,
	 * so readers treat 14 as 13</li>
	 * </ul>
	 */
	enum Type {
		ALPHANUMERIC('A', 1),
		NUMERIC('N', 2),
		DATE('D', 3),
		TIME('H', 4),
		TIMESTAMP('T', 5),
		TEXT('X', 13),
		LONG_TEXT('L', 14);

		private final char designServerType;
		private final short type;

		private Type(char designServerType, int type) {
			this.designServerType = designServerType;
			this.type = (short) type;
		}

		/**
		 * @return the numeric code of this type
		 */
		public short getType() {
			return type;
		}

		/**
		 * @param designServerType the HR Design type letter
		 * @return the matching type
		 * @throws IllegalArgumentException if the letter denotes no known type
		 */
		public static Type byDesignServerType(char designServerType) {
			for (Type type : values()) {
				if (type.designServerType == designServerType)
					return type;
			}
			throw new IllegalArgumentException("Unknown HR Design item type <" + designServerType + ">");
		}
	}
}
