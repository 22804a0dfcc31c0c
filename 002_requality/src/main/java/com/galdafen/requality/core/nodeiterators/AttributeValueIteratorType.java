package com.galdafen.requality.core.nodeiterators;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * This is a Class containing all possible Attribute value generator types
 */
public class AttributeValueIteratorType {

	/**
	 * Predefined ID
	 */
	public static final String CYCLE_ID = "CYCLE";

	/**
	 * Predefined ID
	 */
	public static final String RANDOM_ID = "RANDOM";

	/**
	 * Predefined ID
	 */
	public static final String FORMULA_ID = "BY_FORMULA";

	/**
	 * Predefined value
	 */
	public static AttributeValueIteratorType CYCLE;

	/**
	 * Predefined value
	 */
	public static AttributeValueIteratorType RANDOM;

	/**
	 * Predefined value
	 */
	public static AttributeValueIteratorType FORMULA;
	
	/**
	 * @see AttributeValueIteratorType#getId()
	 */
	private String id; 

	private static Set<String> ids = new HashSet<String>();
	private static Map<String, AttributeValueIteratorType> vals = new HashMap<String, AttributeValueIteratorType>();
	private static Map<String, String> labelsMap = new HashMap<String, String>();

	// Init statics
	static {
		// ids holds the ids accepted by getAVIType; vals is prefilled with one shared instance for
		// each id.
		ids.add(CYCLE_ID);
		ids.add(RANDOM_ID);
		ids.add(FORMULA_ID);
		vals.put(CYCLE_ID, new AttributeValueIteratorType(CYCLE_ID));
		vals.put(RANDOM_ID, new AttributeValueIteratorType(RANDOM_ID));
		vals.put(FORMULA_ID, new AttributeValueIteratorType(FORMULA_ID));
		// The public constants are taken from vals so that getAVIType returns the same instances.
		CYCLE = vals.get(CYCLE_ID);
		RANDOM = vals.get(RANDOM_ID);
		FORMULA = vals.get(FORMULA_ID);
	}

	/**
	 * Constructs a new instance.
	 * @param type
	 *            The AV generator type id.
	 */
	private AttributeValueIteratorType(String type) {
		this.id = type;
	}

	/**
	 * Factory method to get one of built-in values.
	 * @param id
	 *            The ID of a AV generator type.
	 * @return The corresponding AV generator type.
	 */
	public static AttributeValueIteratorType getAVIType(String id) {
		if (id == null) {
			// A null id returns whichever value HashMap iteration yields first, so it is not a
			// fixed type.
			return vals.values().iterator().next();
		}
		// Unknown ids give null, which means registerAVIType can attach a label to an unknown id
		// but cannot add that id.
		if (!ids.contains(id)) {
			return null;
		}
		if (!vals.containsKey(id)) {
			vals.put(id, new AttributeValueIteratorType(id));
		}
		return vals.get(id);
	}

	/**
	 * Registration method for built-in values.
	 * @param type
	 *            The AV generator type id.
	 * @param label
	 *            The AV generator type label.
	 */
	public static void registerAVIType(String type, String label) {
		getAVIType(type);
		labelsMap.put(type, label);
	}

	/**
	 * Creates a new instance that may not match a registered one.
	 * @param type
	 *            The AV generator type id.
	 * @return A new instance of the AV generator type.
	 */
	public static AttributeValueIteratorType fromId(String type) {
		// Bypasses the cache, so the result is not == to the built-in instance with the same id.
		return new AttributeValueIteratorType(type);
	}

	/**
	 * Getter for id
	 * @return the id
	 */
	public String getId() {
		return id;
	}

	/**
	 * Getter for human-readable name (label)
	 * @return The label or the raw id if not set.
	 */
	public String getLabel() {
		if (labelsMap.containsKey(id)) {
			return labelsMap.get(id);
		}
		return id;
	}

	/**
	 * Get all possible built-in values.
	 * @return Collection of built-in values.
	 */
	public static Collection<AttributeValueIteratorType> values() {
		return vals.values();
	}

	@Override
	public String toString() {
		return getLabel();
	}

}
