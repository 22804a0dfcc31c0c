package com.galdafen.requality.core;

/**
 * How the children of a tree are ordered: the sorting method and whether nodes of different types
 * are kept apart. Values are shared: init hands out one instance per combination, and equal
 * settings compare equal, so they can key comparator caches.
 */
public class SortingSettings {

	/**
	 * The order of the constants is the order of the entries in the project properties combo.
	 */
	public static enum SortingMethod {
		BY_NAMES, BY_LOCATIONS, BY_INDEX;
	}

	/**
	 * One row per method ordinal, column 0 or 1 for separateByTypes; e.g. BY_INDEX with separation
	 * sits at [2][1].
	 */
	private static final SortingSettings[][] values = new SortingSettings[SortingMethod.values().length][2];

	private final SortingMethod method;
	private final boolean separateByTypes;

	private SortingSettings(SortingMethod method, boolean separateByTypes) {
		this.method = method;
		this.separateByTypes = separateByTypes;
	}

	/**
	 * Synchronized so two threads cannot create two instances of one combination.
	 */
	public static synchronized SortingSettings init(SortingMethod method, boolean separateByTypes) {
		int sep = separateByTypes ? 1 : 0;
		SortingSettings s = values[method.ordinal()][sep];
		if (s == null) {
			s = new SortingSettings(method, separateByTypes);
			values[method.ordinal()][sep] = s;
		}
		return s;
	}

	public SortingMethod getMethod() {
		return method;
	}

	public boolean getSeparateByTypesFlag() {
		return separateByTypes;
	}

	public static String getSortingName(SortingMethod method) {
		switch (method) {
		case BY_LOCATIONS:
			return "By Locations";
		case BY_INDEX:
			return "By Index";
		// Also covers BY_NAMES.
		default:
			return "By Names";
		}
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof SortingSettings))
			return false;
		SortingSettings other = (SortingSettings) obj;
		return method == other.method && separateByTypes == other.separateByTypes;
	}

	@Override
	public int hashCode() {
		// Consistent with equals: equal method and flag always give the same hash.
		return method.hashCode() * 31 + (separateByTypes ? 1 : 0);
	}
}
