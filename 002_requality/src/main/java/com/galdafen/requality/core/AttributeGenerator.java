/*
 * Computes attribute values for tree nodes from a settings map, using one of several strategies
 * picked by the iterator type. CYCLE gives a stepped integer range, RANDOM gives a cached list of
 * random integers, BY_FORMULA evaluates a predicate string on the target node, and any other id is
 * handed to a generator looked up in a static registry. The settings map is the shared state:
 * loadSettings installs it and resolves the availability and iterator type, the numeric getters
 * read min, max and step from it, and the random list is cached inside it. getValue builds either
 * a typed list or a single value, and updateValue writes that value into the base attribute.
 */
package com.galdafen.requality.core;

import com.galdafen.requality.core.nodeiterators.AttributeValueIteratorType;
import com.galdafen.requality.core.nodeiterators.IAttributeGenerator;
import com.galdafen.requality.core.nodeiterators.RequalityIterator;
import com.galdafen.requality.core.nodeiterators.RequalityIteratorType;
import com.galdafen.requality.nodetypes.VirtualNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * AttributeGenerator class, extended from RequalityIterator
 *
 */
public class AttributeGenerator extends RequalityIterator implements IAttributeGenerator, Comparable {

    private UUID uid;

    public Attribute getBaseAttribute() {
        return baseAttribute;
    }

    public final static String SETT_ITERTYPE = "_iteratorType";
    public final static String SETT_AVAILABILITY = "_availability";
    public final static String SETT_FORMULA = "_formula";
    public final static String SETT_ITERATION = "_iter";

    public final static String SETT_MIN = "_min";
    public final static String SETT_MAX = "_max";
    public final static String RAND_VALUES = "_randValues";
    /**
     * Registry from iterator type id to delegate generator, consulted by the type-dispatching
     * methods when the id is none of the three built-in ones.
     */
    private static Map<String, IAttributeGenerator> genMap = new HashMap();

    /**
     * Replaces the registry reference itself, so later changes to the passed map are seen here.
     */
    public static void initGenMap(Map<String, IAttributeGenerator> generators) {
        genMap = generators;
    }

    /**
     * The pattern matches varname as a whole token (quoted literally by \Q...\E) between runs of
     * non-quote, non-word characters or the text ends. Groups 2 and 4 capture those separators so
     * replacements can keep them, and the lookahead checks the double quotes in the rest of the
     * text so occurrences inside quoted literals are skipped.
     */
    public static String getRegExp(String varname) {
        return "(([^\\\"\\w\\d]+|^)(\\Q" + varname + "\\E)([^\\\"\\w\\d]+|$))(?=((\\[\\\"]|[^\\\"])*\"(?:\\[\\\"]|[^\\\"])*\")*(?:\\[\\\"]|[^\\\"])*$)";
    }

    /**
     * Falls back to def only when the key is absent; a key that is present but mapped to null
     * returns null.
     */
    private Object getValue(String key, Object def) {
        if (!settings.containsKey(key)) {
            return def;
        }
        return settings.get(key);
    }

    public static boolean iteratorTypeIsHidden(AttributeValueIteratorType type) {
        return false;
    }

    public static String replaceRegexpVar(String text, String key, String replacement) {
        try {
            // Padding with spaces lets the separator groups match at the text edges. The
            // replacement runs twice because adjacent occurrences share a separator: in " x x "
            // the first pass consumes the space after the first x, so only the second pass reaches
            // the second one. quoteReplacement keeps $ and \ in the replacement literal.
            String ret = (" " + text + " ").replaceAll(AttributeGenerator.getRegExp(key), "$2" + Matcher.quoteReplacement(replacement) + "$4").replaceAll(AttributeGenerator.getRegExp(key), "$2" + Matcher.quoteReplacement(replacement) + "$4");
            // Strips the padding again; for example "a+b" with a replaced by c becomes " c+b " and
            // then "c+b".
            ret = ret.substring(1, ret.length() - 1);
            return ret;
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return text;
        }
    }

    static {
        // Runs once at class initialization and registers each registry id with its generator's
        // label as an iterator type.
        for (String s : genMap.keySet()) {
            IAttributeGenerator gen = genMap.get(s);
            AttributeValueIteratorType.registerAVIType(s, gen.getLabel());
        }
    }

    private Map<String, Object> settings;
    /**
     * These initial values are overwritten by loadSettings in the constructor, because field
     * initializers run before the constructor body.
     */
    private ParameterAvailability availability = ParameterAvailability.LOCAL;
    private AttributeValueIteratorType ittype = AttributeValueIteratorType.fromId(
            "CYCLE");
    private Attribute baseAttribute;
    private Random rand = new Random();

    public enum ParameterAvailability {

        DIRECT_CHILDREN,
        LOCAL,
        SUBTREE
    }

    public AttributeGenerator(Attribute relatedAttr, UUID guid, Map<String, Object> settings) {
        // The related attribute's origin becomes the master node; a null attribute gives a null
        // master.
        super(guid, (relatedAttr == null ? null : relatedAttr.getOrigin()), RequalityIteratorType.ATTRIBUTE);
        baseAttribute = relatedAttr;
        loadSettings(settings);
    }

    @Override
    public boolean equals(Object obj) {
        if (super.equals(obj)) {
            return true;
        }
        if (!(obj instanceof AttributeGenerator)) {
            return false;
        }
        return super.equals(obj);
    }

    private List generateSet(int count) {
        List setValues = new LinkedList();
        for (int i = 0; i < count; i++) {
            // Each value is the string form of a random integer from min to min+|max-min|. For
            // example, min 3 and max 7 gives nextInt(5), which yields 0..4 and then "3".."7".
            setValues.add(Integer.toString(rand.nextInt(Math.abs(getMax() - getMin()) + 1) + getMin()));
        }
        return setValues;
    }

    @Override
    public AttributeType getAttributeListType() {
        // This is the element type of the produced list; BY_FORMULA yields a single value, so it
        // has none.
        if (ittype.getId().equals("CYCLE")) {
            return AttributeType.STRING;
        } else if (ittype.getId().equals("RANDOM")) {
            return AttributeType.STRING;
        } else if (ittype.getId().equals("BY_FORMULA")) {
            return null;
        } else if (genMap.containsKey(ittype.getId())) {
            return genMap.get(ittype.getId()).getAttributeListType();
        }
        return AttributeType.STRING;
    }

    @Override
    public AttributeType getAttributeType() {
        if (ittype.getId().equals("CYCLE")) {
            return AttributeType.LIST;
        } else if (ittype.getId().equals("RANDOM")) {
            return AttributeType.LIST;
        } else if (ittype.getId().equals("BY_FORMULA")) {
            return AttributeType.STRING;
        } else if (genMap.containsKey(ittype.getId())) {
            return genMap.get(ittype.getId()).getAttributeType();
        }
        return AttributeType.STRING;
    }

    public ParameterAvailability getAvailability() {
        return availability;
    }

    @Override
    public Set<String> getDependencies(TreeNode treeNode) {
        // Recomputes this node's dependency entry first, so the result reflects the current
        // predicate and the node's attributes.
        updateDependencies(treeNode);
        if (dependencies != null && dependencies.containsKey(treeNode)) {
            return dependencies.get(treeNode);
        }
        return new HashSet();
    }

    public void setGeneratorType(AttributeValueIteratorType type) {
        ittype = type;
    }

    public AttributeValueIteratorType getGeneratorType() {
        return ittype;
    }

    @Override
    public int getItemsCount() {
        if (ittype == null || ittype.getId() == null) {
            return 0;
        }
        if (ittype.getId().equals("CYCLE")) {
            // With integer division, min 0, max 10 and step 3 give 10/3+1 = 4 items (0, 3, 6, 9);
            // a step of 0 yields 0 items instead of dividing by zero.
            return getIteration() != 0 ? ((getMax() - getMin()) / getIteration() + 1) : 0;
        } else if (ittype.getId().equals("RANDOM")) {
            // For RANDOM the step setting serves as the item count, and the count is zero while
            // the base attribute has no raw value.
            if (baseAttribute.getRawValue() == null) {
                return 0;
            }
            return getIteration();
        } else if (ittype.getId().equals("BY_FORMULA")) {
            return 1;
        } else if (genMap.containsKey(ittype.getId())) {
            return genMap.get(ittype.getId()).getItemsCount();
        }
        return 0;
    }

    public int getIteration() {
        return (Integer) getValue(SETT_ITERATION, 1);
    }

    @Override
    public String getLabel() {
        return ittype.getLabel();
    }

    public int getMax() {
        return (Integer) getValue(SETT_MAX, 0);
    }

    public int getMin() {
        return (Integer) getValue(SETT_MIN, 0);
    }

    public String getPredicate() {
        return (String) getValue(SETT_FORMULA, "");
    }

    @Override
    public Object getSingleValue(TreeNode targ, int index) {
        Object ret = "";
        List listRet = null;
        if (ittype.getId().equals("CYCLE")) {
            // CYCLE ignores targ: index 2 with min 0 and step 3 gives 6, as an Integer that
            // getValue turns into a string.
            ret = index * getIteration() + getMin();
        } else if (ittype.getId().equals("RANDOM")) {
            // Reads from the cached random list, which getRandValues regenerates when it is absent
            // or its size no longer matches the item count.
            return ((List) getRandValues(false)[1]).get(index);
        } else if (ittype.getId().equals("BY_FORMULA")) {
            try {
                // BY_FORMULA ignores the index and evaluates the predicate against the target node
                // itself.
                ret = targ.evaluatePredicateString(targ, getPredicate());
            } catch (Exception e) {
                // keep only letters, digits and whitespace of the error message
                String s = e.getMessage() == null ? "" : e.getMessage();
                String tor = "";
                for (int k = 0; k < s.length(); k++) {
                    if (Character.isJavaLetterOrDigit(s.charAt(k)) || Character.isWhitespace(s.charAt(k))) {
                        tor += s.charAt(k);
                    }
                }
                ret = tor;
            }
        } else if (genMap.containsKey(ittype.getId())) {
            ret = genMap.get(ittype.getId()).getSingleValue(targ, index);
        }
        if (listRet != null) {
            return listRet;
        }
        // A null result from a formula or a delegate is replaced by the default for this
        // generator's attribute type.
        if (ret == null) {
            return AttributeType.getDefaultValue(this.getAttributeType());
        }
        return ret;
    }

    public Object[] getRandValues(boolean renew) {

        // The cache is an {element type, value list} pair stored in the settings under
        // RAND_VALUES, so copy() carries it over with the other settings.
        Object[] randValues = (Object[]) settings.get(RAND_VALUES);
        if (randValues == null || renew || ((List) randValues[1]).size() != getItemsCount()) {
            randValues = new Object[]{getAttributeListType(), generateSet(getItemsCount())};
            setRandValues(randValues);
        }
        return randValues;
    }

    public void setRandValues(Object[] v) {
        settings.put(RAND_VALUES, v);
    }

    public Object getValue(TreeNode targ) {
        // List-typed generators return {element type, list of strings}, the same shape as the LIST
        // default in AttributeType; others return one value with index -1.
        if (getAttributeType().equals(AttributeType.LIST)) {
            List list = new ArrayList();
            int numchilds = getItemsCount();
            for (int i = 0; i < numchilds; i++) {
                String ret = getSingleValue(targ, i).toString();
                if (ret != null) {
                    list.add(ret);
                }
            }
            return new Object[]{getAttributeListType(), list};
        } else {
            return getSingleValue(targ, -1);
        }
    }

    /**
     * A null other loses. LOCAL beats anything but LOCAL, DIRECT_CHILDREN beats DIRECT_CHILDREN or
     * SUBTREE, and SUBTREE beats only SUBTREE.
     */
    public boolean moreVisibleThan(AttributeGenerator other) {
        if (other == null) {
            return true;
        }
        ParameterAvailability ownAvailability = getAvailability();
        ParameterAvailability otherAvailability = other.getAvailability();
        if (ownAvailability.equals(ParameterAvailability.LOCAL)) {
            return !otherAvailability.equals(ParameterAvailability.LOCAL);
        } else if (ownAvailability.equals(ParameterAvailability.DIRECT_CHILDREN)) {
            return otherAvailability.equals(ParameterAvailability.SUBTREE)
                    || otherAvailability.equals(ParameterAvailability.DIRECT_CHILDREN);
        }
        return otherAvailability.equals(ParameterAvailability.SUBTREE);
    }

    private String safeGet(String[] del, int s) {
        return safeGet(del, s, "");
    }

    private String safeGet(String[] del, int s, String def) {
        // An index past the end or an empty entry gives def.
        if (s >= del.length || del[s].equals("")) {
            return def;
        }
        return del[s];
    }

    public void setAvailability(ParameterAvailability p) {
        ParameterAvailability old = availability;
        availability = p;
        if (!p.equals(old)) {
        }
    }

    public void setIdType(AttributeValueIteratorType type) {
        AttributeValueIteratorType old = ittype;
        ittype = type;
        if (!ittype.equals(type)) {
        }
    }

    public void setIteration(int iteration) {
        setValue(SETT_ITERATION, iteration);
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

    public void setFormula(String value, boolean butch) {
        setValue(SETT_FORMULA, value);
    }

    protected Set<String> updateDependencies(TreeNode node) {
        // Only BY_FORMULA generators track dependencies; other types return null and leave the map
        // untouched.
        if (!getGeneratorType().getId().equals("BY_FORMULA")) {
            return null;
        }
        Map<String, Attribute> attrs = node.getAttributes();
        if (dependencies.containsKey(node)) {
            dependencies.remove(node);
        }
        dependencies.put(node, new HashSet());
        Set names = new HashSet(attrs.keySet());
        for (String attrName : attrs.keySet()) {
            names.add(attrName);
        }
        String predicate = getPredicate();
        if (predicate != null) {
            for (String s : (Set<String>) names) {
                // indexOf is a cheap pre-check before compiling the token regex, and the padding
                // lets the separator groups match at the predicate's ends, as in replaceRegexpVar.
                if (predicate.indexOf(s) > -1
                        && Pattern.compile(AttributeGenerator.getRegExp(s)).matcher(" " + predicate + " ").find()) {
                    dependencies.get(node).add(s);
                }
            }
        }
        // Returns the found names that the node itself lacks.
        Set todo = new HashSet();
        for (String s : (Set<String>) dependencies.get(node)) {
            if (!attrs.containsKey(s)) {
                todo.add(s);
            }
        }
        return todo;
    }

    public boolean isAvaiableOn(TreeNode node) {
        // Applies on the master node, or on its direct children when availability is
        // DIRECT_CHILDREN.
        if (getMasterUUId().equals(node.getUUId())
                || (getAvailability() == AttributeGenerator.ParameterAvailability.DIRECT_CHILDREN
                && getMasterUUId().equals(node.getParentUUId(true)))) {
            return true;
        } else {
            // Otherwise the check repeats on the node's clone parent in the virtual storage,
            // walking up the clone chain; it fails when there is no clone parent or it cannot be
            // loaded.
            UUID cloneP = VirtualNode.getVirtualStorage(node.getTreeDB()).getCloneParent(node.getUUId());
            if (cloneP == null || !VirtualNode.getVirtualStorage(node.getTreeDB()).canLoad(cloneP)
                    || !isAvaiableOn(VirtualNode.getVirtualTreeDB(node.getTreeDB()).getNode(cloneP))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public Map<String, Object> getSettings() {
        return settings;
    }

    @Override
    public void loadSettings(Map<String, Object> attributes) {
        settings = attributes;
        // Availability is stored by enum name and defaults to SUBTREE when absent; an unknown name
        // makes valueOf throw IllegalArgumentException.
        availability = ParameterAvailability.valueOf(getValue(SETT_AVAILABILITY, ParameterAvailability.SUBTREE).toString());
        // A type given as a string id is replaced in the map by its type object, so later reads
        // and copies get the object.
        if (settings.containsKey(SETT_ITERTYPE) && settings.get(SETT_ITERTYPE) instanceof String) {
            settings.put(SETT_ITERTYPE, AttributeValueIteratorType.fromId(settings.get(SETT_ITERTYPE).toString()));
        }
        // Without a stored type the generator is BY_FORMULA.
        ittype = (AttributeValueIteratorType) getValue(SETT_ITERTYPE, AttributeValueIteratorType.fromId("BY_FORMULA"));
    }

    public String getAttributeName() {
        return baseAttribute.getKey();
    }

    public void updateValue(TreeNode targ) {
        baseAttribute.setValue(getValue(targ));
    }

    /**
     * @param attribute the attribute to set
     */
    public void setAttribute(Attribute attribute) {
        baseAttribute = attribute;
    }

    public AttributeGenerator copy() {
        return copy(true);
    }

    public AttributeGenerator copy(boolean newId) {
        // The settings go into a new map, so setters on the copy leave this one alone. newId false
        // keeps the same UUID, so compareTo ranks the two as equal.
        AttributeGenerator ag = new AttributeGenerator(baseAttribute, newId ? UUID.randomUUID() : genuid, new HashMap(settings));
        ag.availability = availability;
        ag.ittype = ittype;
        return ag;
    }

    public UUID getUUID() {
        return genuid;
    }

    @Override
    public int compareTo(Object other) {
        if (!(other instanceof AttributeGenerator)) {
            return -1;
        }
        return getUUID().compareTo(((AttributeGenerator) other).getUUID());
    }
}
