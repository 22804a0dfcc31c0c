/*
 * Computes the value of an attribute for a tree node in one of several modes chosen by the
 * iterator type. The modes are an arithmetic sequence from min to max in iteration steps, a cached
 * set of random integers, the result of evaluating a formula on the node, or a call delegated to a
 * generator registered in the static genMap under the type id. All parameters live in a settings
 * map held by reference, read through getValue(key, def) with defaults and written by the setters,
 * so the caller's map sees every change. getValue(TreeNode) asks getAttributeType whether to build
 * a list or a single value, then pulls each item from getSingleValue, with getItemsCount giving
 * the list length. For formulas, updateDependencies records which of the node's attribute names
 * the formula mentions.
 */
package com.galdafen.requality.core.attribute;

import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.core.nodeiterators.AttributeValueIteratorType;
import com.galdafen.requality.core.nodeiterators.IAttributeGenerator;
import com.galdafen.requality.core.nodeiterators.RequalityIterator;
import com.galdafen.requality.core.nodeiterators.RequalityIteratorType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * Generates values of an attribute for tree nodes.
 * 
 * Values are produced by cycle, randomly, by formula or by a registered custom generator.
 */
public class AttributeGenerator  extends RequalityIterator implements IAttributeGenerator, Comparable {

	/**
	 * Unique ID
	 */
	private UUID uid;
	
	/*
	 * Settings map keys
	 */
	public static final String SETT_ITERTYPE="_iteratorType";
	public static final String SETT_AVAILABILITY="_availability";
	public static final String SETT_FORMULA="_formula";
	public static final String SETT_ITERATION="_iter";
	public static final String SETT_MIN="_min";
	public static final String SETT_MAX="_max";
	/**
	 * Random values cache
	 */
	public static final String RAND_VALUES="_randValues";
	
	
	/**
	 * Live map passed to loadSettings; holds the iterator type under SETT_ITERTYPE, the numeric
	 * parameters, the formula and the random value cache.
	 */
	private Map<String, Object> settings;
	
	/**
	 * Attribute generator map.
	 * 
	 * Mapping iterator id to generator instance 
	 * <p>
	 * Each generator must implement interface {@link IAttributeGenerator}
	 * @see IAttributeGenerator
	 */
	private static Map<String, IAttributeGenerator> genMap = new HashMap<String, IAttributeGenerator>();
	
	/**
	 * Set new generator map
	 * @param generators new generator map
	 */
	public static void initGenMap(Map<String, IAttributeGenerator> generators) {
		// Replaces the registry by reference, so later lookups in the type, count and value
		// methods see whatever the passed map holds.
		genMap = generators;
	}
	/**
	 * Get settings value with default value for non-existent key
	 * @param key settings key
	 * @param def default value 
	 * @return value for key or def value
	 */
	private Object getValue(String key, Object def) {
		// Checks the key rather than the value, so a key stored with null returns null, not the
		// default.
		if (!settings.containsKey(key)) return def;
		return settings.get(key);
	}
	
	
	public static boolean iteratorTypeIsHidden(AttributeValueIteratorType iteratorType) {		
		return false;		
	}

	
	/**
	 * Substitute to key regular expression value in text.
	 * @param value base string
	 * @param key key to be substitute
	 * @param replacement new value
	 * @return new string with replacement in place of key
	 */
	public static String replaceRegexpVar(String value, String key, String replacement) {
		// Wraps the text in one space on each side before replacing, then cuts one character from
		// each end to drop them. On an invalid pattern or replacement the stack trace is printed
		// and the input is returned unchanged.
		try {
			String ret = (" "+value+" ").replaceAll(Attribute.getRegExp(key), replacement);
			ret = ret.substring(1, ret.length()-1);
			return ret;
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		return value;
	}
	

	private AttributeValueIteratorType ittype; // generator type
	private Attribute baseAttribute; // attribute, that defines by generator
	private Random rand;
	
	static {
		for (String s : genMap.keySet()) {
			IAttributeGenerator gen = genMap.get(s);
			AttributeValueIteratorType.registerAVIType(s, gen.getLabel());
		}
	}

	public Attribute getBaseAttribute() {
		return baseAttribute;
	}
	
	/**
	 * Create generator
	 * @param relatedAttr attribute, appendent to generator
	 */
	public AttributeGenerator(Attribute relatedAttr, UUID guid, Map<String, Object> settings) {
		// A null attribute gives the superclass a null origin; getDefaultValue for GENERATED
		// builds generators this way.
		super(guid, relatedAttr == null?null:relatedAttr.getOrigin(), RequalityIteratorType.ATTRIBUTE);
		rand = new Random();
		// loadSettings below replaces this with the stored type, or BY_FORMULA when the settings
		// name none.
		ittype = AttributeValueIteratorType.fromId("CYCLE"); 
		baseAttribute=relatedAttr;		
		loadSettings(settings);
	}
	
	@Override
	public boolean equals(Object obj) {
		if (super.equals(obj)) return true;
		if (!(obj instanceof AttributeGenerator)) return false;
		return super.equals(obj);
	}
	
	private List generateSet(int count) {
		List setValues=new LinkedList();
		// Each value is nextInt(|max-min|+1)+min, e.g. min 3, max 7 gives nextInt(5)+3, a value
		// from 3 to 7; with min 7, max 3 the range is 7 to 11.
		for (int i=0; i<count;++i)
			setValues.add(Integer.toString(rand.nextInt(Math.abs(getMax()-getMin())+1)+getMin()));
		return setValues;
	}
	
	@Override
	public AttributeType getAttributeListType() {
		// Cycle and random modes make a list of strings, a formula makes one string with no
		// element type, registered generators answer for themselves, and unknown ids fall back to
		// STRING.
		if (ittype.getId().equals("CYCLE")) return AttributeType.STRING;
		else if (ittype.getId().equals("RANDOM")) return AttributeType.STRING;
		else if (ittype.getId().equals("BY_FORMULA")) return null;
		else if (genMap.containsKey(ittype.getId())) return genMap.get(ittype.getId()).getAttributeListType(); 
		return AttributeType.STRING;
	}
	
	@Override
	public AttributeType getAttributeType() {
		if (ittype.getId().equals("CYCLE")) return AttributeType.LIST;
		else if (ittype.getId().equals("RANDOM")) return AttributeType.LIST;
		else if (ittype.getId().equals("BY_FORMULA")) return AttributeType.STRING;
		else if (genMap.containsKey(ittype.getId())) return genMap.get(ittype.getId()).getAttributeType(); 
		return AttributeType.STRING;
	}

	@Override
	public Set<String> getDependencies(TreeNode treeNode) {
		// Recomputes this node's entry first, then returns it, or a new empty set when none is
		// stored.
		updateDependencies(treeNode);
		if (dependencies != null && dependencies.containsKey(treeNode)) return dependencies.get(treeNode);
		return new HashSet<String>();
	}

	public void setGeneratorType(AttributeValueIteratorType type) {
		this.ittype = type;
	}
	
	public AttributeValueIteratorType getGeneratorType() {
		return ittype;
	}

	public int getItemsCount() {
		if (ittype == null || ittype.getId() == null) return 0;
		// Iteration 0 yields no items rather than dividing by zero; e.g. min 2, max 10, iteration
		// 3 gives 8/3+1 = 3 items, which getSingleValue turns into 2, 5 and 8.
		if (ittype.getId().equals("CYCLE")) return getIteration() == 0?0:(getMax()-getMin())/getIteration()+1;
		if (ittype.getId().equals("RANDOM")) {	
			// Random mode yields nothing until the base attribute has a raw value; otherwise the
			// count is the iteration setting.
			if (baseAttribute.getRawValue() == null) return 0;
			return getIteration();
		}
		if (ittype.getId().equals("BY_FORMULA")) return 1; 
		if (genMap.containsKey(ittype.getId())) return genMap.get(ittype.getId()).getItemsCount(); 
		return 0;
	}
	
	public int getIteration() {
		// The casts in these getters need Integer values in the settings; any other number type
		// throws ClassCastException.
		return (Integer)getValue(SETT_ITERATION, 1);
	}

	public String getLabel() {						
		return ittype.getLabel();		
	}
	
	public int getMax() {		
		return (Integer)getValue(SETT_MAX, 0);
	}

	public int getMin() {		
		return (Integer)getValue(SETT_MIN, 0);
	}

	public String getPredicate() {
		return (String)getValue(SETT_FORMULA, "");
	}
	
	public Object getSingleValue(TreeNode targ, int index) {
		Object ret = "";
		List listRet=null;
		// Cycle item i is min plus i iteration steps, matching the count from getItemsCount.
		if (ittype.getId().equals("CYCLE")) ret = index * getIteration()+getMin();
		else if (ittype.getId().equals("RANDOM")) {
			// Random items come from the cached set, which is regenerated first if its size no
			// longer matches getItemsCount.
			return getRandValues(false).getValues().get(index);
		} else if (ittype.getId().equals("BY_FORMULA")) {
			try {
				ret = targ.evaluatePredicateString(targ, getPredicate());
			} catch (Exception e) {
				// keep only letters, digits and whitespace of the error message
				String s = e.getMessage() == null ? "" : e.getMessage();
				String tor = "";
				// Keeps only characters allowed in Java identifiers plus whitespace so the message
				// can stand as the value, e.g. "Unknown name: x." becomes "Unknown name x".
				for (int k=0;k<s.length();k++) if (Character.isJavaLetterOrDigit(s.charAt(k)) || Character.isWhitespace(s.charAt(k))) tor+=s.charAt(k);
				ret = tor; 
			}
		} else {
			if (genMap.containsKey(ittype.getId())) ret = genMap.get(ittype.getId()).getSingleValue(targ, index);
		}
		if (listRet != null) return listRet;
		// A null result falls back to the default for the attribute type, e.g. an empty string for
		// BY_FORMULA.
		if (ret == null) return AttributeType.getDefaultValue(getAttributeType());
		return ret;
	}
	
	public ListValue getRandValues(boolean renew) {		
		ListValue randValues = ((ListValue)settings.get(RAND_VALUES));
		// The cache in the settings is rebuilt when absent, when renew is set, or when its size
		// differs from getItemsCount, so changing the iteration count regenerates all random
		// values.
		if (randValues == null || renew || randValues.getValues().size() != getItemsCount()) { 			
			randValues=new ListValue(getAttributeListType(),generateSet(getItemsCount()));
			setRandValues(randValues);
		}
		return randValues;
	}
	
	public void setRandValues(ListValue v) {
		settings.put(RAND_VALUES, v);
	}
	
	/**
	 * Get attribute value, defined by generator
	 * @param targ target node
	 * @return value, defined by generator using context of target node
	 */
	public Object getValue(TreeNode targ)  {
        // List-typed modes build one string per index from 0 to getItemsCount()-1 and wrap them in
        // a ListValue with the element type.
        if (getAttributeType().equals(AttributeType.LIST)) {
            List list = new ArrayList();
            int numchilds = getItemsCount();
            String ret;
            for (int i=0;i<numchilds;i++) {
                ret = getSingleValue(targ, i).toString();
                if (ret != null) {
                	list.add(ret);
                }
            }
            return new ListValue(getAttributeListType(), list);
            
        }
        // Single-valued modes get index -1; the formula branch does not read it.
        return getSingleValue(targ, -1);
    }

	private String safeGet(String del[], int s) {
		return safeGet(del,s,"");
	}
	
	private String safeGet(String del[], int s, String def) {
		if (s >= del.length || del[s].equals("")) return def;
		return del[s];
	}
	
	public void setIdType(AttributeValueIteratorType type) {
		AttributeValueIteratorType old=ittype;
		ittype=type;
		ittype.equals(type);
	}
	
	public void setIteration(int it) {
		setValue(SETT_ITERATION, it);
	}

	public void setMax(int max) {
		setValue(SETT_MAX, max);				
	}
	
	private void setValue(String key, Object value) {
		settings.put(key, value);
		
	}

	public void setMin(int min) {		
		setValue(SETT_MIN, min);		
	}

	public void setFormula(String value, boolean batch) {		
		setValue(SETT_FORMULA, value);		
	}
	
	protected Set<String> updateDependencies(TreeNode node)  {
		// Only formulas have dependencies; other types return null and leave any stored entry
		// untouched.
		if (!getGeneratorType().getId().equals("BY_FORMULA")) return null;
		Map<String, Attribute> attrs = node.getAttributes();
		// Rebuilds this node's entry from scratch so names dropped from the formula no longer
		// count.
		if (dependencies.containsKey(node)) dependencies.remove(node);
		dependencies.put(node, new HashSet<String>());				
		Set<String> names=new HashSet<String>(attrs.keySet());
		for (String name : attrs.keySet()) names.add(name);
		String predicate=getPredicate();
		if (predicate != null) {			
			for (String s: names) {
				// indexOf is a cheap pre-check before compiling the attribute's pattern; the
				// predicate is padded with spaces as in replaceRegexpVar.
				if ((predicate.indexOf(s) > -1) && Pattern.compile(Attribute.getRegExp(s)).matcher(" "+predicate+" ").find())
					dependencies.get(node).add(s);
			}
		}
		Set<String> todo=new HashSet<String>();
		for (String s : dependencies.get(node))
			if (!attrs.containsKey(s)) todo.add(s);
		return todo;				
	}
	
	
	@Override
	public Map<String, Object> getSettings() {
		return settings;
	}
	@Override
	public void loadSettings(Map<String, Object> attributes) {
		settings=attributes;
		// A type stored as its id string is converted in place, so afterwards the map holds the
		// enum object.
		if (settings.containsKey(SETT_ITERTYPE) && (settings.get(SETT_ITERTYPE) instanceof String))
			settings.put(SETT_ITERTYPE, AttributeValueIteratorType.fromId(settings.get(SETT_ITERTYPE).toString()));
		ittype=(AttributeValueIteratorType) getValue(SETT_ITERTYPE, AttributeValueIteratorType.fromId("BY_FORMULA"));		
	}
	
	
	public String getAttributeName() {
		return baseAttribute.getKey();
	}

	public void updateValue(TreeNode targ) {
		// Writes a freshly computed value into the base attribute; list modes store a new
		// ListValue on each call.
		baseAttribute.setValue(getValue(targ));
	}

	public void setAttribute(Attribute attribute) {
		baseAttribute=attribute;
	}

	public AttributeGenerator copy() {
		return copy(true);
	}
	
	public AttributeGenerator copy(boolean newId) {
		// Settings are copied into a new map, but the values inside, including the cached random
		// ListValue, are shared; newId false keeps the same id.
		AttributeGenerator copy=new AttributeGenerator(baseAttribute, newId?UUID.randomUUID():genuid, new HashMap<String, Object>(settings));
		// Set explicitly because setGeneratorType changes ittype without writing SETT_ITERTYPE, so
		// loadSettings alone could restore an older type.
		copy.ittype=this.ittype;
		return copy;
	}


	public UUID getUUID() {
		return genuid;
	}
	@Override
	public int compareTo(Object other) {
		// Any argument that is not a generator makes this one sort first (returns -1); generators
		// are ordered by UUID.
		if (!(other instanceof AttributeGenerator)) return -1;
		return getUUID().compareTo(((AttributeGenerator)other).getUUID());
	}
	
}
