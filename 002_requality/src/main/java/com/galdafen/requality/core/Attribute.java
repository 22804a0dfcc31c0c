/*
 * Keyed values attached to a tree node by UUID, each with a declared type, a committed value and
 * an optional pending value that overrides it on read. List values are stored as a pair of element
 * type and list and are unwrapped on read. A generator, when present, marks the attribute as
 * generated and supplies its effective type.
 */
package com.galdafen.requality.core;

import com.galdafen.requality.nodetypes.VirtualNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * 
 * Attributes holding various data as part of tree nodes
 *
 */
public class Attribute implements Comparable<Attribute>{

	private UUID origin;
	private String key;
	private Object value;
	private Object newvalue;
	private AttributeType type;
	
	private AttributeGenerator generator=null;
	
	
	public Attribute(UUID node, AttributeType type, String key, Object value, AttributeGenerator gen){
		this(node, type, key, null, value, gen);
	}
	
	public Attribute(UUID node, AttributeType type, String key, Object newvalue,Object value){
		this(node, type, key, newvalue, value, null);
	}
	
	/**
	 * Non-breaking spaces (char 160) become plain spaces in the key and, for STRING and REFERENCE
	 * types, in both values. A LIST value that is not already a pair is wrapped as a STRING-typed
	 * pair. Passing a generator registers this attribute with it and forces the raw type to
	 * GENERATED.
	 */
	public Attribute(UUID node, AttributeType type, String key, Object newvalue,Object value, AttributeGenerator gen){
		this.origin = node;
		this.type=type;
		this.key = key.replace((char)160,' ');
		if(type == AttributeType.LIST)
			if(!(value instanceof Object[])){
				value = new Object[]{AttributeType.STRING, value};
			}
		if(type == AttributeType.STRING || type == AttributeType.REFERENCE){
			if(value!=null)value = value.toString().replace((char)160,' ');
			if(newvalue!=null)newvalue = newvalue.toString().replace((char)160,' ');
		}
		this.value=value;
		this.newvalue = newvalue;

		this.generator = gen;
		if(gen!=null){
			gen.setAttribute(this);
			this.type=AttributeType.GENERATED;
		}
	}
	
	
	public Attribute(TreeNode node, AttributeType type, String key, Object value){
		this(node.getUUId(), type, key, value);
	}
	
	
	public Attribute(UUID origin, AttributeType type, String key, Object value){
		this(origin, type, key, null, value, null);
	}
	
	
	
	public String getKey(){
		return key;
	}
	
	/**
	 * When the element type is LIST each element is itself a pair and is unwrapped recursively,
	 * e.g. {LIST, [{STRING, [a, b]}]} becomes [[a, b]].
	 */
	private List toList(Object[] or) {

		if (or[0] != AttributeType.LIST) {
			return (List) or[1];
		} else {
			List l = new ArrayList();
			for (Object o : (List) or[1]) {
				l.add(toList((Object[]) o));
			}
			return l;
		}
	}

	
	/**
	 * The pending value wins over the committed one, and LIST pairs come back as plain lists
	 * through toList.
	 */
	public Object getValue(){
		Object result=value;
		if(newvalue!=null)result=newvalue;
		if(this.getType().equals(AttributeType.LIST) && !(result instanceof List)){
			return toList((Object[])result);
		}
		return result;
	}
	
	public AttributeType getRawType(){
		return type;
	}
	
	/**
	 * getRawType still reports GENERATED.
	 */
	public AttributeType getType(){
		if(type==AttributeType.GENERATED && generator!=null){
			return generator.getAttributeType();
		}
		return type;
	}

	public String toString() {
		return "key: " + key + " value: " + (newvalue!=null?newvalue:"null") + " rawValue: " + value+" ("+super.toString()+") gen: "+(getGenerator()==null ? "none" : getGenerator().toString());
	}
	
    /**
     * Checks for equality taking into account unordered lists
     */
    public boolean equals(Object obj) {
    	
    	if (super.equals(obj))return true;
        
        if (!(obj instanceof Attribute) || obj == null) return false;
        
        Attribute attr = (Attribute)obj;
        
        if (!this.key.equals(attr.getKey()))return false;
        
        // Raw types are compared, so a generated attribute never equals a plain one of the type it
        // generates.
        if (!this.type.equals(attr.getRawType()))return false;
            
            // Lists are compared as multisets: each item removes one match from a copy of the
            // other list, so [a, b, a] equals [a, a, b] but not [a, b, b].
            boolean unorderedList = type == AttributeType.LIST && value instanceof List && attr.getRawValue() instanceof List;
            if(unorderedList){
                List<Object> list1 = (List)value;
                List<Object> list2 = new ArrayList<Object>((List)attr.getValue());
                for(Object item : list1){
                    if(list2.contains(item))list2.remove(item);
                    else return false;
                }
                if(!list2.isEmpty()) return false;
            }
            
            // Either both attributes have a generator or neither does, and the generators must
            // share a UUID.
            if((this.generator==null && attr.generator!=null) || (this.generator!=null && attr.generator==null) || (attr.generator!=null && this.generator!=null  && !attr.generator.getUUID().equals(this.generator.getUUID())))return false;
            
            if(value==null && attr.getValue()!=null || value!=null && !unorderedList && !valEquals(this.getValue(), attr.getValue()))return false;
            
            
        
        return true;
    }

    
    /**
     * Compares resolved types and effective values and ignores generators, so a generated
     * attribute can match a plain one.
     */
    public boolean weakEquals(Object obj) {
    	
    	if (super.equals(obj))return true;
        
        if (!(obj instanceof Attribute)) return false;
        
        Attribute attr = (Attribute)obj;
        
        if (!this.key.equals(attr.getKey()))return false;
        
        if (!this.getType().equals(attr.getType()))return false;
            
            if(this.getType() == AttributeType.LIST && this.getValue() instanceof List && attr.getValue() instanceof List){
                List<Object> list1 = (List)this.getValue();
                List<Object> list2 = new ArrayList<Object>((List)attr.getValue());
                for(Object item : list1){
                    if(list2.contains(item))list2.remove(item);
                    else return false;
                }
                if(!list2.isEmpty()) return false;
                return true;
            }
            
                       
            if(this.getValue()==null && attr.getValue()!=null || this.getValue()!=null && !valEquals(this.getValue(), attr.getValue()))return false;
            
            
        
        return true;
    }
	
	/**
	 * Pairs match when both have length 2, equal element types and element arrays equal by
	 * Arrays.equals. Other array lengths give false, and values that are not arrays use equals.
	 */
	private static boolean valEquals(Object value2, Object object) {
		if (value2 instanceof Object[] && object instanceof Object[]) {
			Object[] array1 = (Object[]) value2;
			Object[] array2 = (Object[]) object;
			if (array1.length == array2.length && array1.length == 2) {
				if (!array1[0].equals(array2[0]))
					return false;
				array1 = (Object[]) array1[1];
				array2 = (Object[]) array2[1];
				return Arrays.equals(array1, array2);
			} else {
				return false;
			}
		} else
			return value2.equals(object);
	}
	
    /**
     * Only inner names may start with an underscore or a dollar sign.
     */
    final static Pattern valid_inner_name_pattern = Pattern.compile("[A-Za-z0-9а-яА-Я_[$].-]+[A-Za-z0-9а-яА-Я._[$] -]*");
    final static Pattern valid_name_pattern = Pattern.compile("[A-Za-z0-9а-яА-Я.-]+[A-Za-z0-9а-яА-Я._[$] -]*");
	
	/**
	 * Check node name for validity against the inner or the plain name pattern
	 */
	public static boolean checkNameIsValid(String name, boolean inner) {

		return inner ? valid_inner_name_pattern.matcher(name).matches() :  valid_name_pattern.matcher(name).matches();
	}

	@Override
	public int compareTo(Attribute o) {
		// Only keys are compared, so attributes that share a key compare as 0 whatever their
		// values.
		return this.getKey().compareTo(o.getKey());
	}
	

	public static Attribute deepCopy(Attribute attr){
		return deepCopy(attr, null);
	}
	
	/**
	 * The copy is built from the committed raw value, so a pending value is dropped. The origin
	 * becomes newuid when one is given. A LIST's inner list goes into a new ArrayList whose
	 * elements stay shared.
	 */
	public static Attribute deepCopy(Attribute attr, UUID newuid){
		if(attr==null)return null;
		Object value = attr.getValue();
		Object rawval = attr.getRawValue();
		if(attr.getType()==AttributeType.LIST && value instanceof List){
			Object[] pair = (Object[])rawval;
			List val = new ArrayList((List) pair[1]);
			Attribute res = new Attribute(newuid!=null?newuid:attr.origin, AttributeType.LIST, attr.getKey(), null, new Object[]{pair[0], val}, (attr.generator!=null ? attr.generator.copy() : null));
			return res;
		}else{
			return new Attribute(newuid!=null?newuid:attr.origin, attr.type, attr.key, null, attr.getRawValue(), (attr.generator!=null ? attr.generator.copy() : null));
		}
	}
	
	
	/**
	 * The element type comes from the generator for generated attributes and from the pair's first
	 * slot for LIST; any other type gives null.
	 */
	public AttributeType getListType() {
		if(this.getRawType().equals(AttributeType.GENERATED) && this.getGenerator()!=null)
			return this.getGenerator().getAttributeListType();
		if(this.getRawType().equals(AttributeType.LIST))return (AttributeType)((Object[])this.value)[0];
		return null;
	}

	public Object getRawValue(){
		return this.value;
	}
	
	public UUID getOrigin(){
		return origin;
	}
	
	public boolean isGenerated(){
		return this.getRawType().equals(AttributeType.GENERATED) && generator!=null;
	}
	
	
	/**
	 * A plain attribute returns true, and a generated one loses to a plain one. Between two
	 * generated ones, moreVisibleThan decides. Outside a virtual database a missing generator is
	 * fetched from the same-keyed attribute in the virtual tree database. If either generator is
	 * still missing, the result is false.
	 */
	public boolean isMoreVisible(TreeDB db, Attribute a){
		if(isGenerated()){
			if(a.isGenerated()){
				AttributeGenerator ag1 = this.generator;
				AttributeGenerator ag2 = a.generator;
				if(!db.isVirtual()){
					if(ag1==null){
						ag1 = VirtualNode.getVirtualTreeDB(db).getNode(this.getOrigin()).getAttribute(this.getKey()).generator;
					}
					if(ag2==null){
						ag2 = VirtualNode.getVirtualTreeDB(db).getNode(a.getOrigin()).getAttribute(a.getKey()).generator;
					}
				}
				if(ag1!=null && ag2!=null)return ag1.moreVisibleThan(ag2);
				return false;
			}else return false;
		}
		return true;
	}
	

	/**
	 * A LIST renders as the element type, "=", then the comma-separated elements in brackets.
	 * Nested LIST elements recurse, and other types use toString, with null giving "".
	 */
	public static String valueToString(AttributeType at, Object value) {
		if (at == AttributeType.LIST) {
			if (!(value instanceof Object[])) {
				value = new Object[] { AttributeType.STRING, value };
			}
			Object[] typedValue = (Object[]) value;
			StringBuilder sb = new StringBuilder();
			AttributeType at2 = (AttributeType) typedValue[0];
			sb.append(at2).append("=").append("[");
			if (at2 == AttributeType.LIST) {
				for (Iterator it = ((List) typedValue[1]).iterator(); it
						.hasNext();) {
					Object oi = it.next();
					sb.append(valueToString(at2, oi));
					if (it.hasNext())
						sb.append(",");
				}
			} else {
				for (Iterator it = ((List) typedValue[1]).iterator(); it
						.hasNext();) {
					Object oi = it.next();
					sb.append(oi.toString());
					if (it.hasNext())
						sb.append(",");
				}
			}
			sb.append("]");
			return sb.toString();
		} else {
			return value != null ? value.toString() : "";
		}

	}


	/**
	 * Any pending value is dropped.
	 */
	public void setValue(Object object) {
		this.value = object;
		this.newvalue = null;
	}
	
	
	public void setNewValue(Object object) {
		this.newvalue = object;
	}
	

	
	

	/**
	 * setGenerator does not change the raw type, so a generator set on a plain attribute stays
	 * hidden here.
	 */
	public AttributeGenerator getGenerator() {
		if(this.getRawType().equals(AttributeType.GENERATED))
			return generator;
		return null;
	}
	
	public void setGenerator(AttributeGenerator ag) {
		generator = ag;
	}
	
	
}
