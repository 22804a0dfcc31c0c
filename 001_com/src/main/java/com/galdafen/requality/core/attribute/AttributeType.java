package com.galdafen.requality.core.attribute;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

/**
 * Enumeration of attribute types.
 * 
 *
 */
public enum AttributeType {
	/**
	 * Integer attribute type.
	 */
	INT,
	/**
	 * Float attribute type.
	 */
	FLOAT,
	/**
	 * Bool attribute type.
	 */
	BOOL,
	/**
	 * String attribute type.
	 */
	STRING,
	/**
	 * HTML attribute type.
	 */
	HTML,
	/**
	 * List attribute type.
	 */
	LIST,
	/**
	 * Resource attribute type.
	 */
	RESOURCE,
	/**
	 * Reference attribute type.
	 */
	REFERENCE,
	/**
	 * Date attribute type.
	 */
	DATE,
	/**
	 * Enum attribute type.
	 */
	ENUM,
	/**
	 * Enum definition attribute type.
	 */
	ENUM_DEFINITION;
	/**
	 * Array of visible types.
	 */
	private static AttributeType[] visvalues;
	/**
	 * The pattern has no zone, so dates are written in the JVM default time zone.
	 */
	public static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
	static {
		// The size assumes exactly two hidden types, RESOURCE and ENUM; adding another exclusion
		// requires changing the -2.
		visvalues = new AttributeType[values().length - 2];
		int i = 0;
		for (final AttributeType at : values()) {
			if ((at != RESOURCE) && (at != ENUM)) {
				visvalues[i++] = at;
			}
		}
	}

	/**
	 * Gets array of the visible types.
	 * 
	 * @return
	 */
	public static AttributeType[] visibleValues() {
		return visvalues;
	}

	/**
	 * Converts string to attribute value.
	 * 
	 * @param string
	 *            String representation of attribute.
	 * @return Object value.
	 */
	public Object fromString(final String string) {
		// INT and FLOAT throw NumberFormatException on bad text. BOOL yields false for anything
		// but "true", ignoring case.
		if (this == INT) {
			return Integer.valueOf(string);
		}
		if (this == FLOAT) {
			return Double.valueOf(string);
		}
		if (this == BOOL) {
			return Boolean.valueOf(string);
		}
		return string;
	}

	/**
	 * Gets default value for attribute type.
	 * 
	 * @param attributeType
	 *            Attribute type.
	 * @return Default object value.
	 */
	public static Object getDefaultValue(final AttributeType attributeType) {
		if (attributeType == INT) {
			return Integer.valueOf(0);
		}
		if (attributeType == FLOAT) {
			return Double.valueOf(0);
		}
		if (attributeType == BOOL) {
			return Boolean.valueOf(false);
		}
		if (attributeType == STRING) {
			return "";
		}
		if (attributeType == HTML) {
			return "";
		}
		if (attributeType == REFERENCE) {
			return ".";
		}
		if (attributeType == ENUM) {
			return new AppliedEnumValue("", null, STRING, "");
		}
		if (attributeType == LIST) {
			return new ListValue(STRING, Arrays.asList((Object) ""));
		}
		if (attributeType == ENUM_DEFINITION) {
			return new EnumDefinitionValue(STRING, new ArrayList<>());
		}
		if (attributeType == DATE) {
			// The DATE default is the current time, so each call differs.
			final Date d = new Date();
			return DATE_FORMAT.format(d);
		}
		return null;
	}
	/**
	 * Detects attribute type by object.
	 * @param object Atrribute value.
	 * @return Type of the given object.
	 */
	public static AttributeType detectType(final Object object) {
		// Unlisted classes such as Long, and null, yield a null type. A Float is reported as FLOAT
		// without conversion.
		if (object instanceof String) {
			return STRING;
		}
		if (object instanceof Integer) {
			return INT;
		}
		if (object instanceof Boolean) {
			return BOOL;
		}
		if (object instanceof Double || object instanceof Float) {
			return FLOAT;
		}
		if (object instanceof EnumDefinitionValue) {
			return ENUM_DEFINITION;
		}
		if (object instanceof AppliedEnumValue) {
			return ENUM;
		}
		if (object instanceof ListValue) {
			return LIST;
		}
		return null;
	}

	/**
	 * Converts object to TypedValue detecting type.
	 * 
	 * @param object
	 *            Attribute object value.
	 * @return TypedValue instance.
	 */
	public static TypedValue getTypedValue(final Object object) {
		// An existing TypedValue is returned as is, not wrapped again.
		if ((object != null) && (object instanceof TypedValue)) {
			return (TypedValue)object;
		}
		final AttributeType at = detectType(object);
		return new TypedValue(at, object);
	}
}
