package com.galdafen.requality.core.attribute;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Raw value for list value type of attribute
 * <p>
 * Stores sub attributes values type and List of them (as list order stored)
 */
public class ListValue implements Iterable<Object>, Cloneable {
	private AttributeType type;
	private List<Object> values;
	public ListValue(AttributeType atype, List<Object> values) {
		this.type = atype;
		this.values = values;
	}	
	public AttributeType getType() {
		return type;
	}
	public List<Object> getValues() {
		return values;
	}
	/**
	 * Iterates the values cast to the type the caller expects, such as the nested ListValues of a
	 * list of lists.
	 */
	@SuppressWarnings("unchecked")
	public <T> Iterator<T> giterator() {
		return (Iterator<T>) iterator();
	}
	@Override
	public Iterator<Object> iterator() {
		return new Iterator<Object>() {
			int ind=0;
			@Override
			public void remove() {		
				// Removes the element last returned by next.
				values.remove(--ind);
			}			
			@Override
			public Object next() {				
				return values.get(ind++);
			}			
			@Override
			public boolean hasNext() {				
				if (ind < values.size()) return true;
				return false;
			}
		};
	}
	@Override
	protected Object clone() throws CloneNotSupportedException {
		List<Object> lst=new ArrayList<>();
		for (Object o : values) {
			// Nested values of ENUM, LIST and ENUM_DEFINITION types are cloned deeply; other
			// elements are shared with the copy.
			if (type == AttributeType.ENUM) lst.add(((AppliedEnumValue)o).clone());
			else if (type == AttributeType.LIST) lst.add(((ListValue)o).clone());
			else if (type == AttributeType.ENUM_DEFINITION) lst.add(((EnumDefinitionValue)o).clone());
			else lst.add(o);
		}
		return new ListValue(type, lst);
	}

}
