/*
 * Holds the attribute values of one spec object, keyed by attribute definition id, within a
 * SpecObjectType. getValue falls back to the datatype's default when no value is stored. Iteration
 * returns one value for each definition of the type, in the type's order. isSimilar compares two
 * sets of values by their string forms.
 */
package com.galdafen.requality.tools.reqif;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AttributeValues implements Iterable<AbstractAttributeValue> {

	public Map<String, AbstractAttributeValue> valuesByAttributeId = new HashMap<String, AbstractAttributeValue>();
	private SpecObjectType sot;

	public AttributeValues(SpecObjectType definition) {
		this.sot = definition;
	}

	public void setValue(String definition, AbstractAttributeValue value) {
		valuesByAttributeId.put(definition, value);
	}

	public AbstractAttributeValue getValue(AttributeDefinition attributeDefinition) {
		AbstractAttributeValue aav = valuesByAttributeId.get(attributeDefinition.getId());
		if (aav == null) {
			return attributeDefinition.datatype.getDefaultValue(attributeDefinition);
		}
		return aav;
	}

	@Override
	public Iterator<AbstractAttributeValue> iterator() {
		List<AbstractAttributeValue> list = new LinkedList<AbstractAttributeValue>();
		for (AttributeDefinition ad : sot.getDefinitions()) {
			list.add(getValue(ad));
		}
		return list.iterator();
	}

	/**
	 * Keys that only this object has are allowed just for the two names listed; keys that only the
	 * other has always give false. Two null strings count as equal, while one null and one
	 * non-null differ.
	 */
	public boolean isSimilar(AttributeValues values) {
		Set<String> keys = new HashSet<String>(values.valuesByAttributeId.keySet());
		for (String s : valuesByAttributeId.keySet()) {
			if (!keys.contains(s)) {
				// The excused name is read from this object's value, because the other object has
				// none for this key.
				String key = this.valuesByAttributeId.get(s).definition.getName();
				if (key.equals("ReqIF.ChapterName") || key.equals("Тип объекта")) {
					continue;
				} else {
					return false;
				}
			}
			keys.remove(s);
			AbstractAttributeValue aav = valuesByAttributeId.get(s);
			AbstractAttributeValue aav2 = values.valuesByAttributeId.get(s);
			if (aav.getString() != null || aav2.getString() != null) {
				if (aav.getString() == null || aav2.getString() == null) {
					return false;
				}
				if (!aav.getString().equals(aav2.getString())) {
					return false;
				}
			}
		}
		return keys.size() == 0;
	}

}
