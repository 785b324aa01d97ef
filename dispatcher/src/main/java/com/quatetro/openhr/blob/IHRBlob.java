package com.quatetro.openhr.blob;

import java.io.Serializable;

import org.apache.commons.lang.StringUtils;

/**
 * A BLOB (binary content) attached to an item of an HR dossier. Only its nested key and storage
 * types are used by the dispatcher.
 */
public interface IHRBlob {

	/**
	 * Where a BLOB's content is kept, with its 2-character code in messages.
	 */
	enum Storage {
		/** <code>DB</code>: in the HR database */
		DATABASE("DB", "database"),
		/** <code>AV</code>: in a file of an archive volume of the topology */
		ARCHIVE_VOLUME("AV", "archive volume"),
		/** <code>EV</code>: on an external volume, fetched by a download plug-in */
		EXTERNAL_VOLUME("EV", "external volume");

		private final String value;
		private final String name;

		private Storage(String value, String name) {
			this.value = value;
			this.name = name;
		}

		/**
		 * @return the 2-character code
		 */
		public String getValue() {
			return value;
		}

		/**
		 * @return a readable name
		 */
		public String getName() {
			return name;
		}

		/**
		 * @param value a 2-character code, blanks around it ignored
		 * @return the storage with this code, or null if none has it
		 */
		public static Storage byValue(String value) {
			for (Storage storage : values()) {
				if (storage.value.equals(StringUtils.trim(value)))
					return storage;
			}
			return null;
		}
	}

	/**
	 * Identifies a BLOB: the dossier number (NUDOSS), data structure, data section, item and
	 * occurrence line (NULIGN). The texts are trimmed (null becomes empty), so keys read from
	 * fixed-width fields equal keys built from trimmed ones. Keys sort by NUDOSS, data structure,
	 * data section, item, then NULIGN.
	 */
	class Key implements Comparable<Key>, Serializable {

		private static final long serialVersionUID = 1L;

		private final int nudoss;
		private final String dataStructure;
		private final String dataSection;
		private final String item;
		private final int nulign;

		public Key(int nudoss, String dataStructure, String dataSection, String item, int nulign) {
			this.nudoss = nudoss;
			this.dataStructure = StringUtils.trimToEmpty(dataStructure);
			this.dataSection = StringUtils.trimToEmpty(dataSection);
			this.item = StringUtils.trimToEmpty(item);
			this.nulign = nulign;
		}

		public int getNudoss() {
			return nudoss;
		}

		public String getDataStructure() {
			return dataStructure;
		}

		public String getDataSection() {
			return dataSection;
		}

		public String getItem() {
			return item;
		}

		public int getNulign() {
			return nulign;
		}

		/**
		 * @return whether this key's data structure is the given one, blanks around it ignored
		 */
		public boolean matchesDataStructure(String dataStructure) {
			return this.dataStructure.equals(StringUtils.trimToEmpty(dataStructure));
		}

		/**
		 * @return the key in the fixed-width layout of a <code>*GETBLOB</code> entry: NUDOSS on 9
		 *         zero-padded digits, data structure on 2, data section on 2, item on 6, NULIGN on
		 *         6 zero-padded digits, such as <code>000012345ZY00NOMBLB000003</code>
		 */
		public String serialize() {
			return StringUtils.leftPad(Integer.toString(nudoss), 9, '0') + StringUtils.rightPad(dataStructure, 2)
					+ StringUtils.rightPad(dataSection, 2) + StringUtils.rightPad(item, 6)
					+ StringUtils.leftPad(Integer.toString(nulign), 6, '0');
		}

		public int compareTo(Key other) {
			int result = compare(nudoss, other.nudoss);
			if (result == 0)
				result = dataStructure.compareTo(other.dataStructure);
			if (result == 0)
				result = dataSection.compareTo(other.dataSection);
			if (result == 0)
				result = item.compareTo(other.item);
			if (result == 0)
				result = compare(nulign, other.nulign);
			return result;
		}

		private static int compare(int x, int y) {
			return x < y ? -1 : (x == y ? 0 : 1);
		}

		public boolean equals(Object obj) {
			return obj instanceof Key && compareTo((Key) obj) == 0;
		}

		public int hashCode() {
			return serialize().hashCode();
		}

		public String toString() {
			return serialize();
		}
	}
}
