package com.galdafen.requality.core.attribute;

import com.galdafen.requality.core.IAttributeFilter;
import com.galdafen.requality.core.SortingSettings;
import com.galdafen.requality.core.TreeDB;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.core.attribute.valueproviders.GeneratorValueProvider;
import com.galdafen.requality.core.instancer.Instantiator;
import com.galdafen.requality.tools.DeepFirstTreeWalker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A keyed value of a tree node: an attribute definition seen from the attribute storage it is
 * read in. The value comes from the definition's value provider; newvalue, when set, overrides
 * it on reads.
 */
public class Attribute implements Comparable<Attribute> {
	public enum ParameterAvailability {
		LOCAL, DIRECT_CHILDREN, SUBTREE
	}
	private String key;
	private Object newvalue;
	private AttributeDefinition definition;
	private AttributeStorage storage;
	
	/**
	 * Static registries shared by all attributes; "_description" and "_type" are registered on
	 * class load, and every value constructor call registers them again.
	 */
	private static Set<String> statusNames = new HashSet<String>(); 

	private static Set<String> descNames = new HashSet<String>(); 

	static {
		registerDescriptionName("_description");
		registerStatusName("_type");
	}
	
	public static void registerStatusName(String name){
		statusNames.add(name);
	}

	public static void registerDescriptionName(String name){
		descNames.add(name);
	}

	
	/**
	 * Reports whether changing attr may move the node in sorted order under the current sorting
	 * method.
	 */
	public static boolean affectsPosition(TreeNode node,String attr) {
		SortingSettings.SortingMethod sm = node.getTreeDB().getSortingSettings().getMethod();
		// Hiding a virtual node puts its children in its place, whatever the sorting method.
		if (attr.equals("_hiddenstate"))
			return true;
		// && binds tighter than ||: BY_INDEX always takes this branch, BY_LOCATIONS only for types
		// indexed by default.
		if (sm == SortingSettings.SortingMethod.BY_INDEX || sm == SortingSettings.SortingMethod.BY_LOCATIONS && node.getTreeDB().getTreeLogic().usesIndexByDefault(node.getType())){
			// Compares by reference, so only an interned "_index" matches here; other equal
			// strings fall to affectsAttribute.
			if (attr == "_index" ||
					  affectsAttribute(node,attr,"_index"))
				return true;
		}else if (sm == SortingSettings.SortingMethod.BY_NAMES || sm == SortingSettings.SortingMethod.BY_LOCATIONS ){
			if (affectsId(node, attr))
				return true;
		}else if ((node.attrs().getAttribute("_locations") != null && attr.equals("_locations")) ||
				affectsId(node, attr)){ 
			return true;
		}
		return false;
	}

	public static boolean affectsId(TreeNode node,String attr){
		// The id only affects position when the node has no name.
		if (attr.equals("_id") && node.getName() == null){
			return true;
		}else if (attr.equals("_name") ){
			return true;
		}else
			if (affectsAttribute(node,attr,"_name") ){
				return true;
			}
		return false;
	}

	/**
	 * True if what equals target or target depends, through its reverse dependencies, on what,
	 * followed recursively.
	 */
	public static boolean affectsAttribute(TreeNode node,String what,String target) {
		if (what.equals(target)){
			return true;
		}else if (node.attrs().getAttribute(target) != null){
			for (String s : node.getRevertDependencies(target)){
				if (affectsAttribute(node, what, s))
					return true;
			}
		}else{
			return false;
		}
		return false;
	} 
	
	/**
	 * True when attr is a status name, the target, the default reference, a reference attribute,
	 * or feeds a status attribute.
	 */
	public static boolean affectsStatus(TreeNode node,String attr){
		if (statusNames.contains(attr)){
			return true;
		}else if ("_target".equals(attr)){
			return true;
		}else if (node.getTreeDB().getDefReferenceName().equals(attr)){
			return true;
		}else if (node.attrs().getAttribute(attr) != null && node.attrs().getAttribute(attr).isReference()){
			return true;
		}else
			for (String desc : statusNames)
			{
				if (node.attrs().getAttribute(desc) != null){
					for (String s : node.getRevertDependencies(desc))
					{
						if (affectsAttribute(node, attr, s)){
							return true;
						}
					}
				}
			}
		return false;
	}

	public static boolean affectsDescription(TreeNode node,String attr){
		if (descNames.contains(attr)){
			return true;
		}else
			for (String desc : descNames)
			{
				if (node.attrs().getAttribute(desc) != null){
					for (String s : node.getRevertDependencies(desc))
					{
						if (affectsAttribute(node, attr, s)){
							return true;
						}
					}
				}
			}
		return false;
	}
	
	public AttributeAvailability getAvailability(){
		return definition.getAvailability();
	}
	
	public static String getRegExp(String varname){
		return "\\{"+varname+"\\}";
	}

	/**
	 * Ordering is LOCAL < DIRECT_CHILDREN < SUBTREE; equal non-local levels count as more visible,
	 * but LOCAL against LOCAL does not.
	 */
	public boolean moreVisibleThan(Attribute other) {
		if (other == null)
		{
			return true;
		}else {
			AttributeAvailability pa1 = getAvailability();
			AttributeAvailability pa2 = other.getAvailability();
			
			if (pa1.equals(AttributeAvailability.LOCAL)){
				return !pa2.equals(AttributeAvailability.LOCAL);
			}else
				if (pa1.equals(AttributeAvailability.DIRECT_CHILDREN))
				{
					if (pa2.equals(AttributeAvailability.SUBTREE) || pa2.equals(AttributeAvailability.DIRECT_CHILDREN))
					{ 
						return true;
					}else {
						return false;
					}
				}else {
					return pa2.equals(AttributeAvailability.SUBTREE);
				}
				
		}
	}

	/**
	 * The definition is immutable, so the attribute takes a copy of it with the new availability.
	 */
	public void setAvailability(AttributeAvailability newAvailability) {
		definition = new AttributeDefinition(definition.getOrigin(), key, newAvailability, definition.getValueProvider(), definition.getFlags());
	}

	/**
	 * Walks up the parents and clone parents to decide whether this attribute can be seen on node.
	 */
	public boolean isAvaiableOn(TreeNode node) {
		if (getOrigin().equals(node.getUUId())){
			return true;
		}else
		{
			TreeNode par = node.getWorkParent(); 
			Attribute a = null;
			if (par != null)
				a = par.attrs().getAttribute(getKey());
			if (a != null && a.getOrigin().equals(getOrigin())){
				if (a.getOrigin().equals(par.getUUId())){
					if (a.getAvailability().equals(AttributeAvailability.LOCAL)){
						return false;
					}
				}
				
				// Visible to direct children only while no ancestor beyond the parent also has the
				// same key and origin.
				if (a.getAvailability().equals(AttributeAvailability.DIRECT_CHILDREN)){
					while (par != null){
						TreeNode p2 = par.getWorkParent();
						if (p2 != null && p2.attrs().getAttribute(getKey()) != null && getOrigin().equals(p2.attrs().getAttribute(getKey()).getOrigin())){
							return false;
						}
						par = par.getCloneParent();
					}
					return true;
				}else{
					return a.getAvailability().equals(AttributeAvailability.SUBTREE);
				}
			}else{
				// With no parent copy found, visibility is checked on the clone parent instead.
				TreeNode cp = node.getCloneParent();
				if (cp != null)
				{
					return isAvaiableOn(cp);
				}else{
					return false;
				}
			}
		}
	}
	
	public Attribute(UUID node, AttributeType type, String key,Object value,AttributeGenerator gen)
	{
		this(node, type, key,null,value,gen);
	}

	public Attribute(UUID node, AttributeType type, String key,Object newvalue,Object value)
	{
		this(node, type, key,newvalue,value,null);
	}
	
	/**
	 * Non-breaking spaces in the key and in string or reference values become plain spaces; a
	 * generator makes the value come from a generator value provider.
	 */
	public Attribute(UUID node, AttributeType type, String key,Object newvalue,Object value,AttributeGenerator gen)
	{
		registerDescriptionName("_description");
		registerStatusName("_type");

		this.key = key.replace('\u00A0', ' ');
		if (type == AttributeType.STRING || type == AttributeType.REFERENCE){
			if (value != null){
				value = value.toString().replace('\u00A0', ' ');
			}
			if (newvalue != null){
				newvalue = newvalue.toString().replace('\u00A0', ' ');
			}
		}
		
		this.newvalue = newvalue;
		if (gen != null){
			definition = new AttributeDefinition(node, this.key, new GeneratorValueProvider(gen));
		}else{
			definition = new AttributeDefinition(node, this.key, AttributeDefinition.detectValueProvider(this.key, type, value));
		}
	}
	
	public Attribute(TreeNode node, AttributeType type, String key,Object value)
	{
		this(node.getUUId(), type, key, value);
		storage = node.attrs();
	}
	
	/**
	 * The attribute of a definition read in the given storage; the storage may be null for values
	 * that need no node.
	 */
	public Attribute(AttributeDefinition definition, AttributeStorage storage) {
		this.definition = definition;
		this.storage = storage;
		this.key = definition.getKey();
	}

	public AttributeDefinition getDefinition() {
		return definition;
	}

	public AttributeStorage getStorage() {
		return storage;
	}
	
	public Attribute(UUID origin, AttributeType type, String key,Object value) {
		this(origin, type, key, null, value,null);
	}

	public String getKey() {
		return key;
	}

	@SuppressWarnings("unchecked")
	public <T extends Object> T getGRawValue(){
		return (T)getRawValue();
	}

	/**
	 * The typed value computed by the definition's value provider in this attribute's storage.
	 */
	public TypedValue getTValue() {
		if (storage == null) {
			return definition.getValueProvider().getTypedValue(key, null);
		}
		return definition.getTValue(storage);
	}

	/**
	 * A non-null newvalue wins over the computed value.
	 */
	public Object getValue() {
		if (newvalue != null){
			return newvalue;
		}
		TypedValue tv = getTValue();
		return tv == null ? null : tv.getValue();
	}

	@SuppressWarnings("unchecked")
	public <T extends Object> T getGValue(){
		return (T)getValue();
	}
	
	/**
	 * The value as plain Java objects, as scripts see it.
	 * Order matters: a non-null newvalue wins; an ENUM without one returns the enum's inner value.
	 */
	public Object getJavaValue() {
		Object value = getValue();
		Object o = value;
		if (newvalue != null){
			o = newvalue;
		}else if (getType() == AttributeType.ENUM)
		{
			if (value instanceof AppliedEnumValue)
				return ((AppliedEnumValue)value).getValue();
			else 
				return value == null ? "" : value.toString();
		}
		// Missing ENUM values read as an empty string instead of null.
		if (o == null && getRawType().equals(AttributeType.ENUM)){
			return "";
		}
		if (o != null && getResultType().equals(AttributeType.LIST))
		{
			// Converts the computed ListValue itself, not newvalue, into nested plain lists.
			return toList((ListValue)value);
		}
		return o;
	}

	@SuppressWarnings("unchecked")
	private List<Object> toList(ListValue o){
		List<Object> ret = new ArrayList<Object>();
		for (Object i : o.getValues()){
			if (o.getType() == AttributeType.LIST)
			{
				ret.add(toList((ListValue)i));
			}else {
				ret.add(i);
			}
		}
		return ret;
	}
	
	public AttributeType getRawType() {
		return getType();
	}

	/**
	 * The attribute type; for a generated attribute it comes from the generator.
	 */
	public AttributeType getType() {
		return definition.getType();
	}

	public AttributeType getResultType() {
		Object value = getRawValue();
		if (getType() == AttributeType.ENUM)
			if (value instanceof AppliedEnumValue)
				return ((AppliedEnumValue)value).getType();
			else 
				return AttributeType.STRING;
		else
			return getType();
	}

	@Override
	public String toString() {
		AttributeAvailability availability = getAvailability();
		return "["+(availability == AttributeAvailability.LOCAL? "L":(availability == AttributeAvailability.DIRECT_CHILDREN?"D":"S"))+"]'"+key +"':="+(newvalue != null?newvalue:"null")+
				"{"+getRawValue()+"} ("+super.toString()+") G: "+(getGenerator()==null?"none":getGenerator().toString());
	}
	
	@Override
	public boolean equals(Object obj) {
		if (super.equals(obj))
			return true;
		if (!(obj instanceof Attribute) || obj == null)
			return false;
		Attribute attr = (Attribute)obj;
		if (!key.equals(attr.getKey()))
			return false;
		if (!getRawType().equals(attr.getRawType()))
			return false;
		
		if (!getAvailability().equals(attr.getAvailability()))
			return false;
		// List values compare as multisets: same elements with the same counts in any order are
		// equal.
		if (getResultType() == AttributeType.LIST) {
			if (getJavaValue() instanceof List && attr.getJavaValue() instanceof List) {
				@SuppressWarnings("unchecked")
				List<Object> list1 = (List<Object>) getJavaValue();
				@SuppressWarnings("unchecked")
				List<Object> list2 = new ArrayList<Object>((List<Object>)attr.getJavaValue());
				for (Object str : list1) {
					if (!list2.contains(str)) {
						return false;
					} else {
						list2.remove(str);
					}
				}
				if (!list2.isEmpty())
					return false;
			}
		}
		
		if (getRawType() == AttributeType.ENUM && attr.getRawType() == AttributeType.ENUM) {
			AppliedEnumValue v1 =  (AppliedEnumValue) getGRawValue();
			AppliedEnumValue v2 = (AppliedEnumValue) attr.getGRawValue();
			if (v1 == null || v2 == null)
			{
				return false;
			}
			if (!v1.equals(v2))
				return false;
		}
		
		// Generators must both be absent or share a UUID.
		AttributeGenerator generator = getGenerator();
		AttributeGenerator agenerator = attr.getGenerator();
		if ((generator == null && agenerator != null)||(generator != null && agenerator == null) ||
				(agenerator != null && generator != null &&  !agenerator.getUUID().equals(generator.getUUID())))
			return false;
		
		if (getValue() == null && attr.getValue() != null || (getValue() != null && !valEquals(getValue(), attr.getValue())))
			return false;
		
		return true;
	}
	
	/**
	 * Like equals but ignores raw type, availability, enum and generator, comparing result type
	 * and read value only.
	 */
	public boolean weakEquals(Object obj) {
		if (super.equals(obj))
			return true;
		if (!(obj instanceof Attribute) || obj == null)
			return false;
		Attribute attr = (Attribute)obj;
		if (!key.equals(attr.getKey()))
			return false;
		if (!getResultType().equals(attr.getResultType()))
			return false;
		if (getResultType() == AttributeType.LIST) {
			if (getJavaValue() instanceof List && attr.getJavaValue() instanceof List) {
				@SuppressWarnings("unchecked")
				List<Object> list1 = (List<Object>) getJavaValue();
				@SuppressWarnings("unchecked")
				List<Object> list2 = new ArrayList<Object>((List<Object>)attr.getJavaValue());
				for (Object str : list1) {
					if (!list2.contains(str)) {
						return false;
					} else {
						list2.remove(str);
					}
				}
				if (!list2.isEmpty())
					return false;
			}
		}
		if (getValue() == null && attr.getValue() != null || (getValue() != null && !valEquals(getValue(), attr.getValue())))
			return false;
		
		return true;
	}
	
	/**
	 * Typed values are equal when both are null, or when their types match and their values are
	 * equal.
	 */
	public static boolean equalsValues(TypedValue tv1, TypedValue tv2) {
		if (tv1 == null || tv2 == null) {
			return tv1 == tv2;
		}
		if (tv1.getType() != tv2.getType()) {
			return false;
		}
		return equalsValues(tv1.getValue(), tv2.getValue());
	}

	public static boolean equalsValues(Object value1, Object value2) {
		if (value1 == null || value2 == null) {
			return value1 == value2;
		}
		return valEquals(value1, value2);
	}

	@SuppressWarnings("unchecked")
	private static boolean valEquals(Object value2, Object object) {
		if (value2 instanceof ListValue && object instanceof ListValue){
			ListValue o1 = (ListValue)value2;
			ListValue o2 = (ListValue)object;
			if (o1.getValues().size() != o2.getValues().size() || o1.getType() != o2.getType())
				return false;
			else 
				return Arrays.equals(o1.getValues().toArray(), o2.getValues().toArray());
		}else 
			return value2.equals(object);
	}

	/**
	 * Inner names may also start with "_" or "$"; both patterns allow spaces only after the first
	 * character.
	 */
	// inner keys may hold '%' after the leading '_' (the 001 system keys "_%virtstatus", "_%hidden"...)
	final static Pattern valid_inner_name_pattern = Pattern.compile("[A-Za-z0-9а-яА-Я_[$].-]+[A-Za-z0-9а-яА-Я._[$]% -]*");
	final static Pattern valid_name_pattern = Pattern.compile("[A-Za-z0-9а-яА-Я.-]+[A-Za-z0-9а-яА-Я._[$] -]*");
	public static boolean checkNameIsValid(String name,boolean inner)
	{
		return inner? valid_inner_name_pattern.matcher(name).matches(): valid_name_pattern.matcher(name).matches();
	}

	@Override
	public int compareTo(Attribute o) {
		return getKey().compareTo(o.getKey());
	}
	
	public static Attribute deepCopy(Attribute attr)
	{
		return deepCopy(attr,null);
	}
	
	/**
	 * Passing a non-null newuid moves the copy to that origin; newvalue is dropped and the
	 * generator is copied.
	 */
	public static Attribute deepCopy(Attribute attr, UUID newuid)
	{
		if (attr == null)
			return null;
		AttributeDefinition def = attr.definition;
		Attribute a = null;
		if (attr.getGenerator() != null)
			a = new Attribute(new AttributeDefinition(newuid != null?newuid:attr.getOrigin(), attr.key, def.getAvailability(), new GeneratorValueProvider(attr.getGenerator().copy()), def.getFlags()), attr.storage);
		if (a == null)
			a = new Attribute(def.copy(newuid), attr.storage);
		return a;
	}
	
	public AttributeType getListType() {
		Object value = getValue();
		if (isGenerated() && getGenerator() != null){
			return getGenerator().getAttributeListType();
		} else if (getRawType().equals(AttributeType.LIST)){
			return ((ListValue)value).getType();
		}
		else if (getRawType().equals(AttributeType.ENUM_DEFINITION)){
			return ((EnumDefinitionValue)value).getType();
		}
		else if (getRawType().equals(AttributeType.ENUM) && value instanceof AppliedEnumValue){
			return ((AppliedEnumValue)value).getType();
		}
		else 
			return null;
	}
	/**
	 * The stored value of the definition, before the value provider computes it; null for
	 * generated attributes.
	 */
	public Object getRawValue(){
		TypedValue tv = definition.getRawValue();
		return tv == null ? null : tv.getValue();
	}

	public UUID getOrigin() {
		return definition.getOrigin();
	}

	public boolean isLocal(UUID uid) {
		return uid != null && uid.equals(getOrigin());
	}

	public boolean isGenerated() {
		return definition.isGenerated();
	}

	public boolean isVirtual() {
		return definition.isVirtual();
	}

	/**
	 * Hidden attributes (system "_" names and virtual ones) are not shown to the user.
	 */
	public boolean isUserVisible() {
		return !definition.isHidden();
	}

	/**
	 * True for a reference and for a list of references.
	 */
	public boolean isReference() {
		if (getType() == AttributeType.REFERENCE) {
			return true;
		}
		if (getType() == AttributeType.LIST) {
			TypedValue tv = definition.getRawValue();
			return tv != null && tv.getValue() instanceof ListValue && ((ListValue)tv.getValue()).getType() == AttributeType.REFERENCE;
		}
		return false;
	}

	public boolean isMoreVisible(TreeDB db, Attribute a, UUID where, boolean samemore) {
		return definition.isMoreVisible(db, a == null ? null : a.getDefinition(), where, samemore);
	}

	/**
	 * The attribute defined on where beats one from elsewhere; otherwise non-generated beats
	 * generated, then availability decides.
	 */
	public boolean isMoreVisible(Attribute a, UUID where) {
		if (where.equals(getOrigin())){
			if (!where.equals(a.getOrigin())){
				return true;
			}
		}else if (where.equals(a.getOrigin())){
			return false;
		}
		if (isGenerated()){
			if (a.isGenerated()){
				return moreVisibleThan(a);
			}else return false;
		}else {
			if (a.isGenerated()){
				return true;
			}else{
				return moreVisibleThan(a);
			}
		}
	}
	
	/**
	 * Enum values are wrapped in "|"; an optional comment appears in braces before the closing
	 * "|".
	 */
	public static String valueToString(AttributeType at,Object value){
		return valueToString(null, at, value);
	}

	/**
	 * Values that render in the context of a storage (references) use it; with a null storage
	 * they show their last resolved text.
	 */
	public static String valueToString(AttributeStorage as,AttributeType at,Object value){
		StringBuilder sb = new StringBuilder();
		
		if (value instanceof IContextStringProvider){
			return as != null ? ((IContextStringProvider)value).toString(as) : value.toString();
		}
		if (!checkValueByType(at, value)){
			return "INCORRECT!";
		}
		
		EnumValue ev = null;
		if (value instanceof EnumValue){
			ev = (EnumValue)value;
			value = ev.getValue();
			sb.append("|");
		}
		if (at == AttributeType.LIST){
			ListValue lv = (ListValue)value;
			AttributeType at2 = lv.getType();
			sb.append(at2);
			sb.append("=["); 
			for (Iterator<Object> it = lv.iterator(); it.hasNext();){
				sb.append(valueToString(as,at2,it.next()));
				if (it.hasNext())sb.append(",");
			}
			sb.append("]");
		}else if (at == AttributeType.ENUM_DEFINITION){
			EnumDefinitionValue lv = (EnumDefinitionValue)value;
			AttributeType at2 = lv.getType();
			sb.append(at2);
			sb.append("=["); 
			for (Iterator<EnumValue> it = lv.iterator(); it.hasNext();){
				sb.append(valueToString(as,at2, it.next().getValue()));
				if (it.hasNext())sb.append(",");
			}
			sb.append("]");
		}else if (value != null)
			sb.append(value.toString());
		else 
			sb.append("NULL");
		
		if (ev != null){
			if (ev.getComment() != null){
				sb.append("{");sb.append(ev.getComment());sb.append("}");
			}
			sb.append("|");
		}
		return sb.toString();
	}
 
	/**
	 * Setting the raw value drops any override held in newvalue; the attribute takes a new
	 * definition whose provider is detected for the value.
	 */
	public void setValue(Object object) {
		definition = new AttributeDefinition(definition.getOrigin(), key, definition.getAvailability(),
				AttributeDefinition.detectValueProvider(key, getType(), definition.getFlags(), object), definition.getFlags());
		this.newvalue = null;
	}
	
	public void setNewValue(Object object) {
		this.newvalue = object;
	}

	public AttributeGenerator getGenerator(){
		return definition.getGenerator();
	}
	
	public void setGenerator(AttributeGenerator ag){
		definition = new AttributeDefinition(definition.getOrigin(), key, definition.getAvailability(), new GeneratorValueProvider(ag), definition.getFlags());
	}

	
	
	public Attribute copy(){
		return copy(null);
	}
	public Attribute copy(UUID newuid){
		return deepCopy(this,newuid);
	}

	public boolean isValueRaw() {
		if (newvalue == null)
			return true;
		else 
			return false;
	}
	
	/**
	 * BOOL and INT accept a String form as well; types not listed accept any value.
	 */
	public static boolean checkValueByType(AttributeType at,Object value){
		if (at == AttributeType.ENUM_DEFINITION){
			return value instanceof EnumDefinitionValue;
		}else if (at == AttributeType.ENUM){
			return value instanceof EnumValue;
		}else if (at == AttributeType.LIST){
			return value instanceof ListValue;
		}else if (at == AttributeType.BOOL){
			if (!(value instanceof Boolean) && !(value instanceof String))
				return false;
			else return true;
		}else if (at == AttributeType.INT){
			if (!(value instanceof Integer) && !(value instanceof String))
				return false;
			else return true;
		}else if (at == AttributeType.REFERENCE){
			return value instanceof String || value instanceof ReferenceValue;
		}else return true;
	}


	/**
	 * Keys whose values are HTML: the registered description names.
	 */
	public static Set<String> getHTMLNames() {
		return Collections.unmodifiableSet(descNames);
	}

	/**
	 * Types a value can be typed from and converted to, by name, in visibleValues order.
	 */
	public static String[] getBuiltinTypes() {
		AttributeType[] ats = AttributeType.visibleValues();
		String[] ret = new String[ats.length];
		for (int i = 0; i < ats.length; i++) {
			ret[i] = ats[i].toString();
		}
		return ret;
	}

	/**
	 * The built-in types followed by "Ⓔ"+name for each valid, non-empty enum definition on the
	 * root node of the tree that passes the filter.
	 */
	public static String[] getAvailableTypes(TreeDB db, IAttributeFilter filter) {
		List<String> ret = new ArrayList<String>(Arrays.asList(getBuiltinTypes()));
		TreeNode es = Instantiator.getRootTree(db).getRootNode();
		if (es != null) {
			for (Attribute a : es.attrs()) {
				if (a.getType().equals(AttributeType.ENUM_DEFINITION)
						&& (filter == null || filter.filter(a))
						&& checkValueByType(AttributeType.ENUM_DEFINITION, a.getValue())
						&& !((EnumDefinitionValue) a.getValue()).getValues().isEmpty()) {
					ret.add("Ⓔ" + a.getKey());
				}
			}
		}
		return ret.toArray(new String[0]);
	}

	/**
	 * Distinct string values of the attribute attrName over the whole tree; lists, resources, enums
	 * and enum definitions are left out.
	 */
	public static String[] getAttributeValues(TreeDB db, String attrName) {
		DeepFirstTreeWalker walker = new DeepFirstTreeWalker(db.getRootNode(), true, true, false);
		Iterator<TreeNode> it = walker.iterator();
		Set<String> vals = new HashSet<String>();
		while (it.hasNext()) {
			AttributeStorage storage = it.next().attrs();
			Attribute attr = storage.getAttribute(attrName);
			if (attr != null && attr.getType() != AttributeType.LIST && attr.getType() != AttributeType.RESOURCE
					&& attr.getType() != AttributeType.ENUM_DEFINITION && attr.getType() != AttributeType.ENUM) {
				vals.add(valueToString(storage, attr.getType(), attr.getValue()));
			}
		}
		return vals.toArray(new String[0]);
	}

	/**
	 * Types a value read from its stored form (a typed value, a string, a number or a boolean).
	 * Values of other classes, such as long numbers, are kept as strings.
	 */
	public static TypedValue getTypedValue(Object value) {
		TypedValue tv = AttributeType.getTypedValue(value);
		if (tv.getType() == null) {
			return new TypedValue(AttributeType.STRING, JSONObject.NULL.equals(value) ? null : value.toString());
		}
		return tv;
	}

	/**
	 * A value as the JavaScript editors read it: text with the {node.resURL} placeholder pointing at
	 * resPath, lists and enum definitions as arrays, enums as their inner value and references as
	 * their link text.
	 */
	public static Object rawValueToJSON(AttributeType type, Object value, String resPath) {
		if (value == null) {
			return null;
		}
		if (value instanceof ReferenceValue) {
			return rawValueToJSON(AttributeType.REFERENCE, ((ReferenceValue) value).getRaw(), resPath);
		}
		if (value instanceof EnumValue) {
			AttributeType at = value instanceof AppliedEnumValue ? ((AppliedEnumValue) value).getType() : type;
			return rawValueToJSON(at, ((EnumValue) value).getValue(), resPath);
		}
		if (value instanceof ListValue) {
			ListValue lv = (ListValue) value;
			JSONArray ar = new JSONArray();
			for (Object o : lv.getValues()) {
				ar.put(rawValueToJSON(lv.getType(), o, resPath));
			}
			return ar;
		}
		if (value instanceof EnumDefinitionValue) {
			EnumDefinitionValue edv = (EnumDefinitionValue) value;
			JSONArray ar = new JSONArray();
			for (EnumValue ev : edv.getValues()) {
				ar.put(rawValueToJSON(edv.getType(), ev.getValue(), resPath));
			}
			return ar;
		}
		if (value instanceof String && resPath != null) {
			return ((String) value).replace("{node.resURL}", resPath);
		}
		return value;
	}

	/**
	 * References convert from their link text, not from the resolved nodes.
	 */
	private static Object toRawValue(AttributeType at, Object value) {
		if (value instanceof ReferenceValue) {
			return ((ReferenceValue) value).getRaw();
		}
		if (at == AttributeType.LIST && value instanceof ListValue && ((ListValue) value).getType() == AttributeType.REFERENCE) {
			List<Object> raw = new ArrayList<Object>();
			for (Object o : ((ListValue) value).getValues()) {
				raw.add(toRawValue(AttributeType.REFERENCE, o));
			}
			return new ListValue(AttributeType.REFERENCE, raw);
		}
		return value;
	}

	/**
	 * The enum definition named enumName on the root node of node's tree, or null.
	 */
	private static EnumDefinitionValue findEnumDefinition(TreeNode node, String enumName) {
		if (node == null || enumName == null) {
			return null;
		}
		TreeNode root = Instantiator.getRootTree(node.getTreeDB()).getRootNode();
		Attribute a = root == null ? null : root.attrs().getAttribute(enumName);
		if (a != null && a.getType() == AttributeType.ENUM_DEFINITION && a.getValue() instanceof EnumDefinitionValue) {
			return (EnumDefinitionValue) a.getValue();
		}
		return null;
	}

	/**
	 * Converts value of type from into a value of type to. An ENUM is bound to the enum definition
	 * named enumName on the root node of node's tree, and the value must be one of its values. A
	 * list converts to a single value only when it holds one element. Throws
	 * IllegalArgumentException (NumberFormatException for numbers) when the value does not
	 * convert.
	 */
	public static Object convertValue(TreeNode node, AttributeType from, AttributeType to, Object value, String enumName) {
		if (value == null) {
			return null;
		}
		value = toRawValue(from, value);
		// An applied enum converts from its inner value, unless it stays bound to its definition.
		if (value instanceof AppliedEnumValue) {
			AppliedEnumValue aev = (AppliedEnumValue) value;
			if (to == AttributeType.ENUM && (enumName == null || enumName.equals(aev.getBaseKey()))) {
				return value;
			}
			return convertValue(node, aev.getType(), to, aev.getValue(), enumName);
		}
		if (from == to && to != AttributeType.ENUM) {
			return value;
		}
		if (to == AttributeType.ENUM) {
			EnumDefinitionValue edv = findEnumDefinition(node, enumName);
			if (edv == null) {
				throw new IllegalArgumentException("There is no enum definition '" + enumName + "'");
			}
			Object v = convertValue(node, from, edv.getType(), value, null);
			for (EnumValue ev : edv.getValues()) {
				if (ev.equals(v)) {
					return ev.createApplied(edv.getType(), enumName);
				}
			}
			throw new IllegalArgumentException("Value '" + v + "' is not in enum definition '" + enumName + "'");
		}
		if (to == AttributeType.ENUM_DEFINITION) {
			List<EnumValue> values = new ArrayList<EnumValue>();
			AttributeType itype = from;
			if (value instanceof ListValue) {
				itype = ((ListValue) value).getType();
				for (Object o : ((ListValue) value).getValues()) {
					values.add(new EnumValue(o, null));
				}
			} else {
				values.add(new EnumValue(value, null));
			}
			return new EnumDefinitionValue(itype, values);
		}
		if (to == AttributeType.LIST) {
			List<Object> values = new ArrayList<Object>();
			AttributeType itype = from;
			if (value instanceof EnumDefinitionValue) {
				itype = ((EnumDefinitionValue) value).getType();
				for (EnumValue ev : ((EnumDefinitionValue) value).getValues()) {
					values.add(ev.getValue());
				}
			} else {
				values.add(value);
			}
			return new ListValue(itype, values);
		}
		if (value instanceof ListValue) {
			ListValue lv = (ListValue) value;
			if (lv.getValues().size() == 1) {
				return convertValue(node, lv.getType(), to, lv.getValues().get(0), enumName);
			}
			if (to != AttributeType.STRING && to != AttributeType.HTML) {
				throw new IllegalArgumentException("A list of " + lv.getValues().size() + " values does not convert to " + to);
			}
		}
		if (value instanceof EnumDefinitionValue) {
			throw new IllegalArgumentException("An enum definition does not convert to " + to);
		}
		if (value instanceof Number && to == AttributeType.INT) {
			return ((Number) value).intValue();
		}
		if (value instanceof Number && to == AttributeType.FLOAT) {
			return ((Number) value).doubleValue();
		}
		String str = valueToString(node == null ? null : node.attrs(), from, value);
		if (to == AttributeType.INT || to == AttributeType.FLOAT || to == AttributeType.BOOL) {
			return to.fromString(str.trim());
		}
		return str;
	}

}
