/*
 * Lists the kinds of value an attribute can hold, with helpers that parse a string into a type's
 * value and build a type's default value. visibleValues gives the subset without RESOURCE,
 * GENERATED and ENUM.
 */
package com.galdafen.requality.core.attribute;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.UUID;

/**
 * Types, attribute can have.
 *
 * For example, STRING, INT, ENUM etc.
 */
public enum AttributeType {
	INT, FLOAT, BOOL, STRING, LIST, RESOURCE, REFERENCE, GENERATED, ENUM, ENUM_DEFINITION;
	
	private static AttributeType[] visvalues;
	
	static {
		// The size assumes exactly three constants are skipped below; ten constants leave seven,
		// and skipping a different count would overrun the array or leave null slots.
		visvalues = new AttributeType[values().length-3];
		int i = 0;
		for (AttributeType at : values()) {
			if (at == RESOURCE || at == GENERATED || at==ENUM) continue;
			visvalues[i++]=at;
		}
		
	}
	
	public static AttributeType[] visibleValues() {
		// Returns the same shared array on every call.
		return visvalues;		
	}

	public Object fromString(String string) {
		// Integer.valueOf and Float.valueOf throw NumberFormatException on text they cannot parse,
		// while Boolean.valueOf yields false for anything other than "true" in any case.
		if (this == INT)
			return Integer.valueOf(string);
		if (this == FLOAT)
			return Float.valueOf(string);
		if (this == BOOL)
			return Boolean.valueOf(string);
		return string;
	}

	/**
	 * Default value for specified attribute type
	 * @param attributeType type of attribute
	 * @return attribute default value with attribute type
	 */
	public static Object getDefaultValue(AttributeType attributeType) {
		// Scalar defaults are strings, not numbers; RESOURCE and any other unlisted type get null.
		if (attributeType == INT) return "0";
		if (attributeType == FLOAT) return "0.0";
		if (attributeType == BOOL) return "false";
		if (attributeType == STRING) return "";
		if (attributeType == REFERENCE) return ".";
		if (attributeType == ENUM) return new AppliedEnumValue("", null, STRING, "");
		if (attributeType == LIST) return new ListValue(STRING, Arrays.asList(new Object[] {""}));
		if (attributeType == ENUM_DEFINITION) return new EnumDefinitionValue(STRING, new ArrayList<EnumValue>());
		// A fresh generator with empty settings, which loadSettings turns into the BY_FORMULA
		// type.
		if (attributeType == GENERATED) return new AttributeGenerator(null, UUID.randomUUID(), new HashMap<String, Object>());
		return null;
	}

}
