package com.galdafen.requality.core.attribute;

import com.galdafen.requality.core.TreeDB;
import com.galdafen.requality.core.TreeNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * A keyed value owned by the tree node whose UUID is its origin; newvalue, when set, overrides
 * value on reads.
 */
public class Attribute implements Comparable<Attribute> {
	public enum ParameterAvailability {
		LOCAL, DIRECT_CHILDREN, SUBTREE
	}
	private UUID origin;
	private String key;
	private Object value;
	private Object newvalue;
	private AttributeType type;
	private AttributeGenerator generator = null;
	
	/**
	 * Static registries shared by all attributes; every constructor call registers "_description"
	 * and "_type" again.
	 */
	private static Set<String> statusNames = new HashSet<String>(); 

	private static Set<String> descNames = new HashSet<String>(); 
	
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
		TreeDB.SortingMethod sm = node.getTreeDB().getSortingMehod();
		// && binds tighter than ||: BY_INDEX always takes this branch, BY_LOCATIONS only for types
		// indexed by default.
		if (sm == TreeDB.SortingMethod.BY_INDEX || sm == TreeDB.SortingMethod.BY_LOCATIONS && node.getTreeDB().getTreeLogic().usesUndexByDefault(node.getType())){
			// Compares by reference, so only an interned "_index" matches here; other equal
			// strings fall to affectsAttribute.
			if (attr == "_index" ||
					  affectsAttribute(node,attr,"_index"))
				return true;
		}else if (sm == TreeDB.SortingMethod.BY_NAMES || sm == TreeDB.SortingMethod.BY_LOCATIONS ){
			if (affectsId(node, attr))
				return true;
		}else if (attr.equals("_hiddenstate")){
			return true;
		}else if ((node.getAttribute("_locations") != null && attr.equals("_locations")) ||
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
		}else if (node.getAttribute(target) != null){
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
		}else if (node.getAttribute(attr) != null && node.getAttribute(attr).getRawType() == AttributeType.REFERENCE){
			return true;
		}else
			for (String desc : statusNames)
			{
				if (node.getAttribute(desc) != null){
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
				if (node.getAttribute(desc) != null){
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
	
	private ParameterAvailability availability = ParameterAvailability.LOCAL;

	public ParameterAvailability getAvailability(){
		return availability;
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
			ParameterAvailability pa1 = getAvailability();
			ParameterAvailability pa2 = other.getAvailability();
			
			if (pa1.equals(ParameterAvailability.LOCAL)){
				return !pa2.equals(ParameterAvailability.LOCAL);
			}else
				if (pa1.equals(ParameterAvailability.DIRECT_CHILDREN))
				{
					if (pa2.equals(ParameterAvailability.SUBTREE) || pa2.equals(ParameterAvailability.DIRECT_CHILDREN))
					{ 
						return true;
					}else {
						return false;
					}
				}else {
					return pa2.equals(ParameterAvailability.SUBTREE);
				}
				
		}
	}

	public void setAvailability(ParameterAvailability newAvailability) {
		ParameterAvailability old = availability;
		availability = newAvailability;
		newAvailability.equals(old);
	}

	/**
	 * Walks up the parents and clone parents to decide whether this attribute can be seen on node.
	 */
	public boolean isAvaiableOn(TreeNode node) {
		if (getOrigin().equals(node.getUUId())){
			return true;
		}else
		{
			TreeNode par = node.getParent(true); 
			Attribute a = null;
			if (par != null)
				a = par.getAttribute(getKey(), getOrigin());
			if (a != null){
				if (a.getOrigin().equals(par)){
					if (a.getAvailability().equals(ParameterAvailability.LOCAL)){
						return false;
					}
				}
				
				// Visible to direct children only while no ancestor beyond the parent also has the
				// same key and origin.
				if (a.getAvailability().equals(ParameterAvailability.DIRECT_CHILDREN)){
					while (par != null){
						TreeNode p2 = par.getParent(true);
						if (p2 != null && p2.getAttribute(getKey(),getOrigin()) != null){
							return false;
						}
						par = par.getCloneParent();
					}
					return true;
				}else{
					return a.getAvailability().equals(ParameterAvailability.SUBTREE);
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
	 * generator forces the type to GENERATED.
	 */
	public Attribute(UUID node, AttributeType type, String key,Object newvalue,Object value,AttributeGenerator gen)
	{
		registerDescriptionName("_description");
		registerStatusName("_type");

		origin = node;
		this.type = type;
		
		this.key = key.replace('\u00A0', ' ');
		if (type == AttributeType.STRING || type == AttributeType.REFERENCE){
			if (value != null){
				value = value.toString().replace('\u00A0', ' ');
			}
			if (newvalue != null){
				newvalue = newvalue.toString().replace('\u00A0', ' ');
			}
		}
		
		this.value = value;
		this.newvalue = newvalue;
		generator = gen;
		if (gen != null){
			gen.setAttribute(this);
			this.type = AttributeType.GENERATED;
		}
	}
	
	public Attribute(TreeNode node, AttributeType type, String key,Object value)
	{
		this(node.getUUId(), type, key, value);
	}
	
	public Attribute(UUID origin, AttributeType type, String key,Object value) {
		this(origin, type, key, null, value,null);
	}

	public String getKey() {
		return key;
	}

	@SuppressWarnings("unchecked")
	public <T extends Object> T getGRawValue(){
		return (T)value;
	}
	
	/**
	 * Order matters: a non-null newvalue wins; an ENUM without one returns the enum's inner value.
	 */
	public Object getValue() {
		Object o = this.value;
		if (newvalue != null){
			o = newvalue;
		}else if (type == AttributeType.ENUM)
		{
			if (value instanceof AppliedEnumValue)
				return ((AppliedEnumValue)value).getValue();
			else 
				return value.toString();
		}
		// Missing ENUM values read as an empty string instead of null.
		if (o == null && getRawType().equals(AttributeType.ENUM)){
			return "";
		}
		if (o != null && getResultType().equals(AttributeType.LIST))
		{
			// Converts the stored ListValue itself, not newvalue, into nested plain lists.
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
		return type;
	}

	public AttributeType getResultType() {
		if (type == AttributeType.ENUM)
			if (value instanceof AppliedEnumValue)
				return ((AppliedEnumValue)value).getType();
			else 
				return AttributeType.STRING;
		else
			if (type == AttributeType.GENERATED && generator != null)
				return generator.getAttributeType();
			else 
				return type;
	}

	@Override
	public String toString() {
		return "["+(availability == ParameterAvailability.LOCAL? "L":(availability == ParameterAvailability.DIRECT_CHILDREN?"D":"S"))+"]'"+key +"':="+(newvalue != null?newvalue:"null")+
				"{"+value+"} ("+super.toString()+") G: "+(getGenerator()==null?"none":getGenerator().toString());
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
		if (!type.equals(attr.getRawType()))
			return false;
		
		if (!availability.equals(attr.getAvailability()))
			return false;
		// List values compare as multisets: same elements with the same counts in any order are
		// equal.
		if (getResultType() == AttributeType.LIST) {
			if (getValue() instanceof List && attr.getValue() instanceof List) {
				@SuppressWarnings("unchecked")
				List<Object> list1 = (List<Object>) getValue();
				@SuppressWarnings("unchecked")
				List<Object> list2 = new ArrayList<Object>((List<Object>)attr.getValue());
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
		
		if (type == AttributeType.ENUM && attr.getRawType() == AttributeType.ENUM) {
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
		if ((generator == null && attr.generator != null)||(generator != null && attr.generator == null) ||
				(attr.generator != null && generator != null &&  !attr.generator.getUUID().equals(generator.getUUID())))
			return false;
		
		if (value == null && attr.getValue() != null || (value != null && !valEquals(getValue(), attr.getValue())))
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
			if (getValue() instanceof List && attr.getValue() instanceof List) {
				@SuppressWarnings("unchecked")
				List<Object> list1 = (List<Object>) getValue();
				@SuppressWarnings("unchecked")
				List<Object> list2 = new ArrayList<Object>((List<Object>)attr.getValue());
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
	final static Pattern valid_inner_name_pattern = Pattern.compile("[A-Za-z0-9а-яА-Я_[$].-]+[A-Za-z0-9а-яА-Я._[$] -]*");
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
		Attribute a = null;
		if (a == null)
			a = new Attribute(newuid != null?newuid:attr.origin, attr.type, attr.key, null, attr.getRawValue(),attr.generator!=null?attr.generator.copy():null);
		a.setAvailability(attr.getAvailability());
		return a;
	}
	
	public AttributeType getListType() {
		if (getRawType().equals(AttributeType.GENERATED) && getGenerator() != null){
			return getGenerator().getAttributeListType();
		} else if (getRawType().equals(AttributeType.LIST)){
			return ((ListValue)value).getType();
		}
		else if (getRawType().equals(AttributeType.ENUM_DEFINITION)){
			return ((EnumDefinitionValue)value).getType();
		}
		else if (getResultType().equals(AttributeType.ENUM)){
			return ((AppliedEnumValue)value).getType();
		}
		else 
			return null;
	}
	public Object getRawValue(){
		return value;
	}

	public UUID getOrigin() {
		return origin;
	}

	public boolean isGenerated() {
		if (getRawType().equals(AttributeType.GENERATED)){
			if (generator != null)
				return true;
		}
		return false;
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
		StringBuilder sb = new StringBuilder();
		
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
				sb.append(valueToString(at2,it.next()));
				if (it.hasNext())sb.append(",");
			}
			sb.append("]");
		}else if (at == AttributeType.ENUM_DEFINITION){
			EnumDefinitionValue lv = (EnumDefinitionValue)value;
			AttributeType at2 = lv.getType();
			sb.append(at2);
			sb.append("=["); 
			for (Iterator<EnumValue> it = lv.iterator(); it.hasNext();){
				sb.append(valueToString(at2, ((EnumValue)it.next()).getValue()));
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
	 * Setting the raw value drops any override held in newvalue.
	 */
	public void setValue(Object object) {
		this.value = object;
		this.newvalue = null;
	}
	
	public void setNewValue(Object object) {
		this.newvalue = object;
	}

	public AttributeGenerator getGenerator(){
		if (getRawType().equals(AttributeType.GENERATED)){
			return generator;
		}else return null;
	}
	
	public void setGenerator(AttributeGenerator ag){
		this.generator = ag;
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
			return value instanceof String;
		}else return true;
	}

}
