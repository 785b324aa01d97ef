package com.quatetro.openhr.blob;

import java.util.Collection;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;

/**
 * Groups BLOB keys by dossier, data section, item and line. Every set returned is sorted, and
 * every count is the size of the matching set. Data structures and sections are compared with
 * blanks around them ignored.
 */
public class KeyUtils {

	private KeyUtils() {
	}

	/**
	 * @return the NUDOSS of the keys of the given data structure
	 */
	public static Set<Integer> getDossiers(Collection<IHRBlob.Key> keys, String dataStructure) {
		Set<Integer> dossiers = new TreeSet<Integer>();
		for (IHRBlob.Key key : keys) {
			if (key.matchesDataStructure(dataStructure))
				dossiers.add(Integer.valueOf(key.getNudoss()));
		}
		return dossiers;
	}

	public static int getDossierCount(Collection<IHRBlob.Key> keys, String dataStructure) {
		return getDossiers(keys, dataStructure).size();
	}

	/**
	 * @return the data sections of the keys of the given dossier
	 */
	public static Set<String> getDataSections(Collection<IHRBlob.Key> keys, int nudoss, String dataStructure) {
		Set<String> dataSections = new TreeSet<String>();
		for (IHRBlob.Key key : keys) {
			if (matches(key, nudoss, dataStructure, null))
				dataSections.add(key.getDataSection());
		}
		return dataSections;
	}

	public static int getDataSectionCount(Collection<IHRBlob.Key> keys, int nudoss, String dataStructure) {
		return getDataSections(keys, nudoss, dataStructure).size();
	}

	/**
	 * @return the items of the keys of the given data section of the given dossier
	 */
	public static Set<String> getItems(Collection<IHRBlob.Key> keys, int nudoss, String dataStructure,
			String dataSection) {
		Set<String> items = new TreeSet<String>();
		for (IHRBlob.Key key : keys) {
			if (matches(key, nudoss, dataStructure, dataSection))
				items.add(key.getItem());
		}
		return items;
	}

	public static int getItemCount(Collection<IHRBlob.Key> keys, int nudoss, String dataStructure,
			String dataSection) {
		return getItems(keys, nudoss, dataStructure, dataSection).size();
	}

	/**
	 * @return the NULIGN of the keys of the given data section of the given dossier
	 */
	public static Set<Integer> getLineNumbers(Collection<IHRBlob.Key> keys, int nudoss, String dataStructure,
			String dataSection) {
		Set<Integer> lines = new TreeSet<Integer>();
		for (IHRBlob.Key key : keys) {
			if (matches(key, nudoss, dataStructure, dataSection))
				lines.add(Integer.valueOf(key.getNulign()));
		}
		return lines;
	}

	/**
	 * A null data section matches any.
	 */
	private static boolean matches(IHRBlob.Key key, int nudoss, String dataStructure, String dataSection) {
		return key.getNudoss() == nudoss && key.matchesDataStructure(dataStructure)
				&& (dataSection == null || key.getDataSection().equals(StringUtils.trim(dataSection)));
	}
}
