/*
 * Defines a generator attached to a master tree node that produces the values of one named
 * attribute. It is configured from a '|'-separated settings string and written back in the same
 * shape by toAttributeString. The iterator type id picks the value kind: CYCLE steps from min by
 * iter, RANDOM and VALUE_FROM_SET serve stored lists, and BY_FORMULA evaluates the predicate on
 * the target node; any other id found in the static genMap is handed to that generator. An index
 * of -1 asks for the whole value, which for list kinds is built by calling getValue once per index
 * up to getItemsCount. Most setters end in updateMaster, which pushes the generator to the nodes
 * its availability covers.
 */
package com.galdafen.requality.core.nodeiterators;

import com.galdafen.requality.core.Attribute;
import com.galdafen.requality.core.AttributeType;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.tools.DeepFirstTreeWalker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

public class AttributeGenerator extends RequalityIterator implements IAttributeGenerator {

	public enum ParameterAvailability {
		DIRECT_CHILDREN, LOCAL, SUBTREE
	}

	/**
	 * Keyed by iterator type id; getAttributeType, getItemsCount, getValue and settingsToString
	 * fall back to these generators for ids that are not built in.
	 */
	private static Map<String, IAttributeGenerator> genMap = new HashMap<String, IAttributeGenerator>();

    /**
     * Replaces the whole map, then registers each key with its generator's label so the id becomes
     * a known AttributeValueIteratorType.
     */
    public static void initGenMap(Map<String, IAttributeGenerator> map){
        genMap = map;
        for (String s: genMap.keySet()) {
            AttributeValueIteratorType.registerAVIType(s, genMap.get(s).getLabel());
        }
    }
    
    // Matches the variable name as a separate word that is not inside a double-quoted string.
    public static String getRegExp(String varname) {

		return "(([^\\\"\\w\\d]+|^)(\\Q" + varname + "\\E)([^\\\"\\w\\d]+|$))(?=((\\[\\\"]|[^\\\"])*\"(?:\\[\\\"]|[^\\\"])*\")*(?:\\[\\\"]|[^\\\"])*$)";

	}

	public static boolean iteratorTypeIsHidden(
			AttributeValueIteratorType type) {
		return (type.getId() == "VALUE_FROM_SET");
	}

	/**
	 * Pads the value with spaces so a name at the very start or end still has a delimiter for
	 * groups 2 and 4, which are put back around the replacement; the padding is then cut off.
	 * Example: value "a+b", var "a", rep "x" gives " x+b ", returned as "x+b". If the pattern is
	 * rejected, the value is returned unchanged.
	 */
	public static String replaceRegexpVar(String value, String var, String rep) {
		try {
			String ret = (" " + value + " ").replaceAll(
					getRegExp(var), "$2" + rep + "$4");
			ret = ret.substring(1, ret.length() - 1);
			return ret;
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		return value;
	}

	static {
        for (String s: genMap.keySet()) {
            IAttributeGenerator gen = genMap.get(s);
			AttributeValueIteratorType.registerAVIType(s,gen.getLabel());
        }
    }
	
	private String attributeName = "";
	private ParameterAvailability availability = ParameterAvailability.LOCAL;
	private AttributeValueIteratorType ittype = AttributeValueIteratorType
			.fromId("CYCLE");
	private int min;
	private int max;
	private int iter;
	private String predicate = "";
	private Random rand = new Random();
	private List<String> setValues;

	/**
	 * The settings string is read as availability ordinal, attribute name, iterator type id, then
	 * the type's own parameters. Empty or missing fields fall back to the safeGet defaults.
	 */
	public AttributeGenerator(TreeNode master, RequalityIteratorType type,
			String settings) throws Exception {
		super(master, type, settings);
		String del[] = settings.split("\\|");

		availability = ParameterAvailability.values()[Integer.valueOf(safeGet(
				del, 0, "0"))]; // availability
		attributeName = safeGet(del, 1, ""); // name
		ittype = AttributeValueIteratorType.fromId(safeGet(del, 2, "0")); // iterator
																			// type

		String params[] = new String[0];
		if (del.length > 3)
			params = Arrays.copyOfRange(del, 3, del.length);

		// Runs only after ittype is set, because the parameter layout depends on the type.
		loadSettingsFromStrings(params); // iterator params
	}

	@Override
	public boolean equals(Object obj) {
		if (super.equals(obj))
			return true;
		if (!(obj instanceof AttributeGenerator))
			return false;
		AttributeGenerator other = (AttributeGenerator) obj;
		if (!other.attributeName.equals(attributeName))
			return false;
		return super.equals(obj);
	}

	/**
	 * Each value is a random integer from min to max inclusive. Example: min=2, max=5 calls
	 * nextInt(4), giving 0..3, plus 2, so 2..5. max below min makes the bound non-positive, and
	 * nextInt then throws.
	 */
	public void generateSet(int count) {
		setValues = new LinkedList<String>();
		for (int i = 0; i < count; i++) {
			setValues.add(Integer.toString(rand.nextInt(max - min + 1) + min));
		}
		updateMaster();
	}

	public Attribute getAttribute() {
		return getAttribute(getMaster(), -1);
	}
	
	/**
	 * An "_i" attribute on the node selects one item; without it, -1 asks for the whole value.
	 */
	public Attribute getAttribute(TreeNode node) {
		int i = -1;
		
		Attribute attr = node.getAttribute("_i");
		if (attr != null) {
			i = Integer.parseInt(attr.getValue().toString());			
		}
		
		return getAttribute(node, i);
	}
	
	public Attribute getAttribute(TreeNode node, int i) {
		Object ret = getValue(i, node);
		return new Attribute(node, getAttributeType(i), getAttributeName(), ret, true);
	}
	
	public String getAttributeName(){
		return attributeName;
	}
	
	@Override
	public AttributeType getAttributeType(int i) {
		if (ittype.getId().equals("CYCLE")) {
			return (i == -1) ? AttributeType.LIST : AttributeType.STRING;
		}
		if (ittype.getId().equals("RANDOM")) {
			return (i == -1) ? AttributeType.LIST : AttributeType.STRING;
		}
		if (ittype.getId().equals("BY_FORMULA")) {
			return AttributeType.STRING;
		}
		if (ittype.getId().equals("VALUE_FROM_SET")) {
			return (i == -1) ? AttributeType.LIST : AttributeType.STRING;
		}
		if (genMap.containsKey(ittype.getId())) {
			return genMap.get(ittype.getId()).getAttributeType(i);
		}
		
		return AttributeType.STRING;
	}

	public ParameterAvailability getAvailability() {
		return availability;
	}

	/**
	 * Returns null for any AttributeType not listed in the switch.
	 */
	private Object getDefaultValue(AttributeType attributeType) {
		switch (attributeType) {
		case BOOL:
			return false;
		case FLOAT:
			return 0.0f;
		case INT:
			return 0;
		case LIST:
			return Collections.EMPTY_LIST;
		case RESOURCE:
			return "";
		case STRING:
			return "";
		}
		return null;
	}

	@Override
	public Set<String> getDependencies(TreeNode treeNode) {
		updateDependencies(treeNode);

		if (dependencies != null && dependencies.containsKey(treeNode)) {
			return dependencies.get(treeNode);
		}
		return new HashSet<String>();
	}

	public AttributeValueIteratorType getIdType() {
		return ittype;
	}

	@Override
	public int getItemsCount() {
		if (ittype == null || ittype.getId() == null)
			return 0;
		// Counts the steps from min up to max. Example: min=0, max=10, iter=3 gives 10/3+1 = 4
		// items, which getValue turns into 0, 3, 6 and 9. An iter of 0 yields no items.
		if (ittype.getId().equals("CYCLE"))
			return (iter != 0) ? ((max - min) / iter) + 1 : 0;
		else if (ittype.getId().equals("RANDOM")) {
			if (setValues == null)
				return 0;
			return setValues.size();
		} else if (ittype.getId().equals(
				"VALUE_FROM_SET")) {
			if (setValues == null)
				return 0;
			return setValues.size();
		} else if (ittype.getId().equals(
				"BY_FORMULA"))
			return 1;
		else if (genMap.containsKey(ittype.getId()))
			return genMap.get(ittype.getId()).getItemsCount();
		return 0;
	}

	public int getIter() {
		return iter;
	}

	public int getIteration() {
		return iter;
	}

	@Override
	public String getLabel() {
		return ittype.getLabel();
	}

	public int getMax() {
		return max;
	}

	public int getMin() {
		return min;
	}

	public String getPredicate() {
		return predicate;
	}

	public List<String> getSet() {
		return setValues;
	}

	@Override
	public Object getValue(int i, TreeNode targ) {
		if (attributeName.equals(""))
			return null;

		Object ret = "";
		// For list kinds the whole value is assembled from the single items, so recursion stops at
		// real indices.
		if (i == -1 && getAttributeType(-1) == AttributeType.LIST)
			return getValues(targ);

		if (ittype.getId().equals("CYCLE"))
			ret = i * iter + min;
		else if (ittype.getId().equals("RANDOM")) {
			if (setValues == null)
				ret = "";
			else {
				ret = setValues.get(i);
			}
		} else if (ittype.getId().equals("BY_FORMULA")) {
			try {
				ret = targ.evaluatePredicateString(targ, predicate);
			} catch (Exception e) {
				// The exception message becomes the value, keeping only letters, digits and
				// whitespace.
				String s = (e.getMessage() != null) ? e.getMessage() : "";
				String tor = "";
				for (int k = 0; k < s.length(); k++)
					if (Character.isJavaLetterOrDigit(s.charAt(k))
							|| Character.isWhitespace(s.charAt(k)))
						tor += s.charAt(k);
				ret = tor;
			}
		} else if (ittype.getId().equals(
				"VALUE_FROM_SET")) {
			// VALUE_FROM_SET reads the list stored in the master's own attribute with the same
			// name, not setValues.
			Object o = master.getAttribute(attributeName).getValue();
			if (o instanceof List)
				ret = ((List<?>) o).get(i);
		} else if (genMap.containsKey(ittype.getId())){
			ret = genMap.get(ittype.getId()).getValue(i, targ);
		}

		// A null for the whole value becomes the type's default, such as an empty list; a null for
		// a single item becomes "".
		if (ret == null)
			return (i == -1) ? getDefaultValue(getAttributeType(-1)) : "";
		else
			return ret;

	}

	public List<String> getValues(TreeNode targ) {
		List<String> list = new ArrayList<String>();
		int numchilds = getItemsCount();
		for (int i = 0; i < numchilds; i++) {
			String ret = getValue(i, targ).toString();
			if (ret != null)
				list.add(ret);
		}
		return list;
	}

	/**
	 * Names are compared with one leading "$" removed from each side, so "$x" and "x" match.
	 */
	public boolean hasAttributeName(String name) {
		String attrn = getAttributeName();
		if (attrn.startsWith("$"))
			attrn = attrn.substring(1);

		if (name.startsWith("$"))
			name = name.substring(1);
		return attrn.equals(name);
	}

	@Override
	public void loadSettingsFromStrings(String[] s) {
		if (ittype == null || ittype.getId() == null)
			return;
		// CYCLE parameters are min, max and step. Fields that are not set here keep their earlier
		// values.
		if (ittype.getId().equals("CYCLE")) {
			min = Integer.parseInt(safeGet(s, 0, "0"));
			max = Integer.parseInt(safeGet(s, 1, "0"));
			iter = Integer.parseInt(safeGet(s, 2, "0"));
        }
		if (ittype.getId().equals("RANDOM")) {
			min = Integer.parseInt(safeGet(s, 0, "0"));
			max = Integer.parseInt(safeGet(s, 1, "0"));
			setValues = new LinkedList<String>();
			// RANDOM stores min, max and a count, followed by that many quoted values starting at
			// index 3. Quotes are removed by dropping the first and last character, so a missing
			// value defaults to "\"\"", which becomes "".
			int count = Integer.parseInt(safeGet(s, 2, "0")) + 3;
			for (int i = 3; i < count; i++) {
				String val = safeGet(s, i, "\"\"");
				val = val.substring(1, val.length() - 1);
				
				setValues.add(val);
			}
		}
		if (ittype.getId().equals("BY_FORMULA")) {
			predicate = safeGet(s, 0, "\"\"");
			predicate = predicate.substring(1, predicate.length() - 1);
		}
		if (ittype.getId().equals("VALUE_FROM_SET")) {
			// VALUE_FROM_SET keeps its single parameter in iter, and settingsToString writes it
			// back from there.
			iter = Integer.parseInt(safeGet(s, 0, "0"));
		}
	}

	/**
	 * Ranks SUBTREE above DIRECT_CHILDREN above LOCAL and returns true when this generator is at
	 * least as visible as rag2, ties included. A null rag2 counts as less visible.
	 */
	public boolean moreVisibleThan(AttributeGenerator rag2) {
		if (rag2 == null)
			return true;
		ParameterAvailability pa1 = getAvailability();
		ParameterAvailability pa2 = rag2.getAvailability();
		if (pa1.equals(ParameterAvailability.LOCAL))
			return pa2.equals(ParameterAvailability.LOCAL);
		else if (pa1.equals(ParameterAvailability.DIRECT_CHILDREN))
			return pa2.equals(ParameterAvailability.DIRECT_CHILDREN)
					|| pa2.equals(ParameterAvailability.LOCAL);
		return true;
	}

	private String safeGet(String[] del, int s) {
		return safeGet(del, s, "");
	}

	/**
	 * An index past the end and an empty field both yield the default.
	 */
	private String safeGet(String[] del, int s, String def) {
		return ((s < del.length) && !del[s].equals("")) ? del[s] : def;
	}

	public void setAttributeName(String val) {
		if (val.trim().equals(""))
			return;
		// The iterator is detached from the master while the old name is still set, then
		// re-attached under the new one.
		getMaster().removeIterator(this);
		attributeName = val;
		getMaster().addExistsAttributeIterator(this);
		updateMaster();
	}

	public void setAvailability(ParameterAvailability value) {
		availability = value;
		getMaster().addExistsAttributeIterator(this);
		updateMaster();
	}

	public void setIdType(AttributeValueIteratorType tp) {
		ittype = tp;
		getMaster().addExistsAttributeIterator(this);
		updateMaster();
	}

	public void setIteration(int iteration) {
		iter = iteration;
		updateMaster();
	}

	/**
	 * Keeps min no greater than max by swapping when needed. Example: with min=5, setMax(3) leaves
	 * max=5 and min=3.
	 */
	public void setMax(int max) {
		if (max > min)
			this.max = max;
		else {
			this.max = min;
			min = max;
		}
		updateMaster();
	}

	/**
	 * Mirrors setMax. Example: with max=10, setMin(12) leaves min=10 and max=12.
	 */
	public void setMin(int min) {
		if (max > min)
			this.min = min;
		else {
			this.min = max;
			max = min;
		}
		updateMaster();
	}

	/**
	 * Nothing happens if the predicate is unchanged. When butch is true, the master is not
	 * refreshed and updateMaster is left to the caller.
	 */
	public void setPredicate(String value, boolean butch) {
		if (!predicate.equals(value)){
			predicate = value;
			if (!butch){
				updateMaster();
			}
		}
	}

	public void setSet(List<String> set) {
		setValues = set;
		updateMaster();
	}

	@Override
	public String settingsToString() {
		if (ittype.getId().equals("CYCLE"))
			return min + "|" + max + "|" + iter;
		// Written as min|max|count followed by each value in quotes, which is the layout
		// loadSettingsFromStrings reads back.
		if (ittype.getId().equals("RANDOM")) {
			String s = min + "|" + max + "|";

			if (setValues != null) {
				s += setValues.size();
				Iterator<String> iter = setValues.iterator();
				while (iter.hasNext()){
					s += "|\"" + iter.next() + "\"";	
				}
				
			} else
				s += "0";

			return s;
		}
		if (ittype.getId().equals("BY_FORMULA"))
			return "\"" + predicate + "\"";
		if (ittype.getId().equals("VALUE_FROM_SET"))
			return Integer.toString(iter);
		if (genMap.containsKey(ittype.getId())) {
			return genMap.get(ittype.getId()).settingsToString();
		}
		return "";
	}

	@Override
	public String toAttributeString() {
		// The availability is written as its ordinal, so reordering the ParameterAvailability
		// constants changes how stored strings are read.
		String s = super.toAttributeString() + "|" + availability.ordinal()
				+ "|";

		s += attributeName + "|";
		s += ittype.getId();

		s += "|" + settingsToString();
		return s;
	}

	/**
	 * Recomputes the names the formula depends on for the given node.
	 *
	 * @param node
	 * @return dependency names that are not attributes of the node, or null
	 *         if the generator is not a formula
	 */
	protected Set<String> updateDependencies(TreeNode node) {
		if (!getIdType().getId().equals("BY_FORMULA"))
			return null;

		Map<String, Attribute> attrs = node.getAttributes();

		if (dependencies.containsKey(node))
			dependencies.remove(node);

		dependencies.put(node, new HashSet<String>());

		// Candidate names are the node's own attributes plus every generator available to it.
		Set<String> names = new HashSet<String>(attrs.keySet());
		for (String rag : node.getAvailableGenerators(false).keySet())
			names.add(rag);
		// indexOf is a cheap pre-filter; the regex then accepts only whole-word uses outside
		// quoted strings, using the same space padding as replaceRegexpVar.
		if (predicate != null)
			for (String s : names)
				if ((predicate.indexOf(s) > -1)
						&& (Pattern.compile(getRegExp(s))
								.matcher(" " + predicate + " ").find()))
					dependencies.get(node).add(s);

		// Only names that the node does not hold as attributes are returned, meaning names
		// supplied by generators.
		Set<String> todo = new HashSet<String>();

		for (String s : dependencies.get(node))
			if (!attrs.containsKey(s))
				todo.add(s);
		return todo;
	}

	@Override
	protected void updateMaster() {
		TreeNode targ = getMaster();
		// The master's attributes are saved before any node is updated.
		targ.saveAttributes();
		List<TreeNode> nodes = new ArrayList<TreeNode>();
		// DIRECT_CHILDREN covers the master plus its direct children, SUBTREE covers every node
		// reached by a depth-first walk from the master, and LOCAL covers the master alone.
		// Disposed nodes are skipped.
		if (getAvailability() == ParameterAvailability.DIRECT_CHILDREN) {
			nodes.add(targ);
			for (UUID node : targ.getRawChildrenUUIDs())
				nodes.add(targ.getTreeDB().getNode(node));
		} else if (getAvailability() == ParameterAvailability.SUBTREE) {
			DeepFirstTreeWalker dftw = new DeepFirstTreeWalker(targ);
			Iterator<TreeNode> it = dftw.iterator();
			while (it.hasNext()) {
				nodes.add(it.next());
			}
		} else
			nodes.add(targ);
		for (TreeNode node : nodes)
			if (!node.isDisposed())
				node.updateLocalGenerator(this);
		super.updateMaster();
	}

	/**
	 * LOCAL matches only the master. DIRECT_CHILDREN matches the master or a node whose parent is
	 * the master. SUBTREE returns true without inspecting par.
	 */
	public boolean isAvaiableOn(TreeNode par) {
		return (	getAvailability() == ParameterAvailability.LOCAL && getMaster().getUUId().equals(par.getUUId())) 
			|| 	(	getAvailability() == ParameterAvailability.DIRECT_CHILDREN && (getMaster().getUUId().equals(par.getParent(true).getUUId()) || 
						getMaster().getUUId().equals(par.getUUId()))) 
			|| 	getAvailability() == ParameterAvailability.SUBTREE ;
	}
	
}
