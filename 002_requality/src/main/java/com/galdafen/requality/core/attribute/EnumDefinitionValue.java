/*
 * Holds an enum's allowed values as a list of EnumValue objects with their value type, supporting
 * iteration with removal, lookup by value, appending and deep cloning. The list passed to the
 * constructor is kept, not copied, so it and this object change together.
 */
package com.galdafen.requality.core.attribute;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Special value for {@link AttributeType#ENUM_DEFINITION} type.
 * <p>
 * This attribute value store allowed enum values list.
 */
public class EnumDefinitionValue implements Iterable<EnumValue>, Cloneable {
	private AttributeType type;
	private List<EnumValue> values;
	public EnumDefinitionValue(AttributeType atype, List<EnumValue> values) {
		this.type = atype;
		this.values = values;
	}	
	public AttributeType getType() {
		return type;
	}
	public List<EnumValue> getValues() {
		return values;
	}

	@Override
	public Iterator<EnumValue> iterator() {
		
		
		// The iterator works on the live list; remove deletes the last returned
		// element.
		return new Iterator<EnumValue>() {
			int ind=0;
			@Override
			public void remove() {		
				// Steps the index back before removing so the next call to next returns the
				// element that moved into the freed slot.
				values.remove(--ind);
			}
			
			@Override
			public EnumValue next() {				
				return values.get(ind++);
			}
			
			@Override
			public boolean hasNext() {				
				if (ind < values.size()) return true;
				return false;
			}
		};
	}
	public boolean containsValue(Object value) {
		for (EnumValue ev : values) {
			// EnumValue.equals also accepts a raw value, so callers can pass either an EnumValue
			// or the plain value it wraps.
			if (ev.equals(value)) return true;
		}
		return false;
	}
	public EnumValue addEnumValue(Object val, String comm) {
		EnumValue ev=new EnumValue(val, comm);
		// Returns null only if the list rejects the element.
		if (values.add(ev)) return ev;
		return null;
	}
	public void addEnumValue(EnumValue enumFromJSON) {
		values.add(enumFromJSON);
	}
	
	@Override
	public Object clone() throws CloneNotSupportedException {
		// Starts from a new ArrayList and clones each element, so edits to the clone's list or
		// entries leave this one untouched.
		EnumDefinitionValue edv=new EnumDefinitionValue(type, new ArrayList<EnumValue>());
		for (EnumValue ev : values) edv.addEnumValue((EnumValue)ev.clone());
		return edv;
	}
	
}
