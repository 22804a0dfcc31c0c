/*
 * Computes an attribute's value from a settings map whose keys are the SETT_ constants, following
 * the current iterator type. CYCLE yields an arithmetic sequence built from min and step. RANDOM
 * yields random integers and caches them back into the settings. BY_FORMULA evaluates the formula
 * against an attribute storage. Any other id is delegated to the static genMap of registered
 * generators. getValue ties these together: for LIST-typed results it gathers getItemsCount single
 * values, and otherwise it asks for one value at index -1.
 */
package com.galdafen.requality.core.attribute;

import com.galdafen.requality.core.NodeMapper;
import com.galdafen.requality.core.nodeiterators.AttributeValueIteratorType;
import com.galdafen.requality.core.nodeiterators.IAttributeGenerator;
import com.galdafen.requality.core.nodeiterators.RequalityIterator;
import com.galdafen.requality.core.nodeiterators.RequalityIteratorType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Attribute generator class.
 * 
 * 
 */
public class AttributeGenerator extends RequalityIterator implements IAttributeGenerator, Comparable<RequalityIterator> {
	public static final String SETT_ITERTYPE = "_iteratorType";
	public static final String SETT_AVAILABILITY = "_availability";
	public static final String SETT_FORMULA = "_formula";
	public static final String SETT_ITERATION = "_iter";
	public static final String SETT_MIN = "_min";
	public static final String SETT_MAX = "_max";
	public static final String RAND_VALUES = "_randValues";
	private Map<String, TypedValue> settings;
	/**
	 * Shared by every instance and keyed by iterator type id; initGenMap replaces it wholesale
	 * with the caller's map, not a copy.
	 */
	private static Map<String, IAttributeGenerator> genMap = new HashMap<String, IAttributeGenerator>();

	/**
	 * After swapping in the map, each id and label is registered with AttributeValueIteratorType
	 * so the new types become known there.
	 */
	public static void initGenMap(final Map<String, IAttributeGenerator> p) {
		genMap = p;
		registerGenerators();
	}

	private static void registerGenerators() {
		for (final String s : genMap.keySet()) {
			final IAttributeGenerator gen = genMap.get(s);
			AttributeValueIteratorType.registerAVIType(s, gen.getLabel());
		}
	}

	/**
	 * An absent key returns def; a stored value whose type differs from the requested one is
	 * passed through Attribute.convertValue instead of being cast directly.
	 */
	private Object getSettsValue(final AttributeType at, final String as, final Object def) {
		if (!settings.containsKey(as)) {
			return def;
		}
		final TypedValue tv = settings.get(as);
		if (tv.getType() != at) {
			return Attribute.convertValue(null, tv.getType(), at, tv.getValue(), null);
		}
		return tv.getValue();
	}

	/**
	 * Substitutes replacement for the {key} variable in value. On a malformed pattern or
	 * replacement the text comes back unchanged.
	 */
	public static String replaceRegexpVar(final String value, final String key, final String replacement) {
		try {
			// The value gets one space on each side for matching, and substring(1, length - 1)
			// strips exactly one character from each end afterwards.
			final String ret = (" " + value + " ").replaceAll(Attribute.getRegExp(key), replacement);
			return ret.substring(1, ret.length() - 1);
		} catch (final IllegalArgumentException e) {
			e.printStackTrace();
		}
		return value;
	}

	public static boolean iteratorTypeIsHidden(final AttributeValueIteratorType nitt) {
		return false;
	}

	/**
	 * The loadSettings call in the constructor body runs after these initializers, so the type it
	 * picks from the settings always replaces this CYCLE default.
	 */
	private AttributeValueIteratorType ittype = AttributeValueIteratorType.fromId("CYCLE");
	private Random rand = null;
	static {
		registerGenerators();
	}

	public AttributeGenerator(final UUID uid, final Map<String, TypedValue> settings) {
		super(uid, RequalityIteratorType.ATTRIBUTE);
		loadSettings(settings);
	}

	public AttributeGenerator(final UUID uid, final JSONObject filterMap) {
		this(uid, NodeMapper.convertToMap(filterMap));
	}

	@Override
	public boolean equals(final Object obj) {
		if (super.equals(obj)) {
			return true;
		}
		if (!(obj instanceof AttributeGenerator)) {
			return false;
		}
		return super.equals(obj);
	}

	/**
	 * Each entry is a decimal string drawn from min through min + |max - min|. For example, min 3
	 * and max 7 give nextInt(5) + 3, so values from 3 to 7.
	 */
	private List<Object> generateSet(final int count) {
		final List<Object> setValues = new LinkedList<Object>();
		for (int i = 0; i < count; i++) {
			setValues.add(Integer.toString(getRand().nextInt(Math.abs(getMax() - getMin()) + 1) + getMin()));
		}
		return setValues;
	}

	private Random getRand() {
		if (rand != null) {
			return rand;
		}
		rand = new Random();
		return rand;
	}

	/**
	 * Element type of the list that getValue builds; BY_FORMULA returns null because it yields a
	 * single STRING, not a list.
	 */
	@Override
	public AttributeType getAttributeListType() {
		if (ittype.getId().equals("CYCLE")) {
			return AttributeType.STRING;
		}
		if (ittype.getId().equals("RANDOM")) {
			return AttributeType.STRING;
		}
		if (ittype.getId().equals("BY_FORMULA")) {
			return null;
		}
		if (genMap.containsKey(ittype.getId())) {
			return genMap.get(ittype.getId()).getAttributeListType();
		}
		return AttributeType.STRING;
	}

	@Override
	public AttributeType getAttributeType() {
		if (ittype.getId().equals("CYCLE")) {
			return AttributeType.LIST;
		}
		if (ittype.getId().equals("RANDOM")) {
			return AttributeType.LIST;
		}
		if (ittype.getId().equals("BY_FORMULA")) {
			return AttributeType.STRING;
		}
		if (genMap.containsKey(ittype.getId())) {
			return genMap.get(ittype.getId()).getAttributeType();
		}
		return AttributeType.STRING;
	}

	public void setGeneratorType(final AttributeValueIteratorType nt) {
		this.ittype = nt;
	}

	public AttributeValueIteratorType getGeneratorType() {
		return ittype;
	}

	/**
	 * For CYCLE, min 0, max 10 and iteration 3 give 10 / 3 + 1 = 4 items (0, 3, 6, 9), and
	 * iteration 0 gives none. For RANDOM, the iteration setting is the item count itself.
	 */
	@Override
	public int getItemsCount() {
		if ((ittype == null) || (ittype.getId() == null)) {
			return 0;
		}
		if (ittype.getId().equals("CYCLE")) {
			return getIteration() != 0 ? (getMax() - getMin()) / getIteration() + 1 : 0;
		}
		if (ittype.getId().equals("RANDOM")) {
			return getIteration();
		}
		if (ittype.getId().equals("BY_FORMULA")) {
			return 1;
		}
		if (genMap.containsKey(ittype.getId())) {
			return genMap.get(ittype.getId()).getItemsCount();
		}
		return 0;
	}

	public int getIteration() {
		return (Integer 
				)getSettsValue(AttributeType.INT, SETT_ITERATION, 0);
	}

	@Override
	public String getLabel() {
		return ittype.getLabel();
	}

	public int getMax() {
		return (Integer )getSettsValue(AttributeType.INT, SETT_MAX, 0);
	}

	public int getMin() {
		return (Integer )getSettsValue(AttributeType.INT, SETT_MIN, 0);
	}

	public String getPredicate() {
		return (String)getSettsValue(AttributeType.STRING, SETT_FORMULA, "");
	}

	@Override
	public Object getSingleValue(final AttributeStorage targ, final int index, final Set<String> deps) {
		Object ret = "";
		if (ittype.getId().equals("CYCLE")) {
			// Index i maps to min + i * iteration; in the example above, index 3 gives 9.
			ret = index * getIteration() + getMin();
		} else if (ittype.getId().equals("RANDOM")) {
			// The cached random list is reused, so values stay stable across calls until its size
			// stops matching getItemsCount.
			return getRandValues(false).getValues().get(index);
		} else if (ittype.getId().equals("BY_FORMULA")) {
			try {
				Set<String> ndeps = deps;
				// Callers may pass null deps; they are then derived from the formula text against
				// the target storage.
				if (ndeps == null) {
					ndeps = AttributeStorage.formPredDeps(getPredicate(), targ);
				}
				ret = targ.evaluatePredicateString(getPredicate(), ndeps);
			} catch (final Exception e) {
				// On failure the value becomes the exception message with only Java identifier
				// characters and whitespace kept, so "x(1)" becomes "x1", and a null message gives
				// "".
				final String s = e.getMessage();
				String tor = "";
				if (s != null) {
					for (int k = 0; k < s.length(); k++) {
						if (Character.isJavaIdentifierPart(s.charAt(k)) || Character.isWhitespace(s.charAt(k))) {
							tor += s.charAt(k);
						}
					}
				}
				ret = tor;
			}
		} else if (genMap.containsKey(ittype.getId())) {
			Set<String> ndeps = deps;
			if (ndeps == null) {
				ndeps = AttributeStorage.formPredDeps(getPredicate(), targ);
			}
			ret = genMap.get(ittype.getId()).getSingleValue(targ, index, ndeps);
		}
		// A null result falls back to the default of getAttributeType, for example "" for
		// BY_FORMULA, which is STRING.
		if (ret == null) {
			return AttributeType.getDefaultValue(getAttributeType());
		}
		return ret;
	}

	/**
	 * The list is rebuilt when none is stored, when renew is set, or when its size differs from
	 * getItemsCount. The new list is written into the settings, so getSettings and copies carry
	 * it.
	 */
	public ListValue getRandValues(final boolean renew) {
		final TypedValue tv = settings.get(RAND_VALUES);
		ListValue l = null;
		if ((tv != null) && (tv.getType() == AttributeType.LIST)) {
			l = (ListValue)tv.getValue();
		}
		if ((l == null) || renew || (l.getValues().size() != getItemsCount())) {
			l = new ListValue(getAttributeListType(), generateSet(getItemsCount()));
			setRandValues(l);
		}
		return l;
	}

	public void setRandValues(final ListValue v) {
		settings.put(RAND_VALUES, new TypedValue(AttributeType.LIST, v));
	}

	/**
	 * LIST-typed results call getSingleValue for indexes 0 to count - 1 and store each result's
	 * toString; other types use the single value at index -1.
	 */
	public Object getValue(final AttributeStorage targ, final Set<String> deps) {
		if (getAttributeType().equals(AttributeType.LIST)) {
			final List<Object> list = new ArrayList<Object>();
			final int numchilds = getItemsCount();
			for (int i = 0; i < numchilds; i++) {
				final String ret = getSingleValue(targ, i, deps).toString();
				if (ret != null) {
					list.add(ret);
				}
			}
			return new ListValue(getAttributeListType(), list);
		}
		return getSingleValue(targ, -1, deps);
	}

	public void setIdType(final AttributeValueIteratorType tp) {
		ittype = tp;
		if (!ittype.equals(tp)) {
		}
	}

	public void setIteration(final int it) {
		setValue(SETT_ITERATION, AttributeType.INT, it);
	}

	public void setMax(final int max) {
		setValue(SETT_MAX, AttributeType.INT, max);
	}

	private void setValue(final String key, final AttributeType at, final Object value) {
		settings.put(key, new TypedValue(at, value));
	}

	public void setMin(final int min) {
		setValue(SETT_MIN, AttributeType.INT, min);
	}

	public String getFormula() {
		if (ittype.getId().equals(AttributeValueIteratorType.FORMULA.getId())) {
			return getSettsValue(AttributeType.STRING, SETT_FORMULA, "").toString();
		}
		return null;
	}

	public void setFormula(final String value, final boolean butch) {
		setValue(SETT_FORMULA, AttributeType.STRING, value);
	}

	@Override
	public Map<String, TypedValue> getSettings() {
		return settings;
	}

	/**
	 * Entries are copied into a fresh map, so later puts on the argument map do not reach these
	 * settings, although the TypedValue objects are shared. The "generator_type" entry stays in
	 * the map, and BY_FORMULA is used when it is absent.
	 */
	@Override
	public void loadSettings(final Map<String, TypedValue> attributes) {
		settings = new HashMap<String, TypedValue>();
		for (final Map.Entry<String, TypedValue> s : attributes.entrySet()) {
			settings.put(s.getKey(), s.getValue());
		}
		TypedValue at = attributes.get("generator_type");
		if (at == null) {
			at = new TypedValue(AttributeType.STRING, "BY_FORMULA");
		}
		setGeneratorType(AttributeValueIteratorType.fromId(at.getValue().toString()));
	}

	public AttributeGenerator copy() {
		return copy(true);
	}

	/**
	 * The settings map is copied shallowly. newId false keeps genuid, and the explicit ittype
	 * assignment overrides whatever type the constructor derived from the settings.
	 */
	public AttributeGenerator copy(final boolean newId) {
		final AttributeGenerator ag = new AttributeGenerator(newId ? UUID.randomUUID() : genuid, new HashMap<String, TypedValue>(settings));
		ag.ittype = ittype;
		return ag;
	}

	public UUID getUUID() {
		return genuid;
	}

	/**
	 * Any non-generator compares as greater than this generator; generators are ordered by UUID.
	 */
	@Override
	public int compareTo(final RequalityIterator arg0) {
		if (!(arg0 instanceof AttributeGenerator)) {
			return -1;
		}
		return getUUID().compareTo(((AttributeGenerator)arg0).getUUID());
	}

	public boolean weakEquals(final AttributeGenerator generator) {
		return equals(generator);
	}
}
