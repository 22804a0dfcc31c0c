package com.galdafen.requality.api.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.galdafen.requality.core.attribute.AttributeType;

/**
 * Attribute value in a request, in the form the attribute responses are written: {"type": ...,
 * "value": ...}. The "type" (an AttributeType name) chooses the class: ENUM, ENUM_DEFINITION and
 * LIST have their own, any other or missing type gives this class. Unknown properties, such as
 * those of a response sent back, are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "type", visible = true, defaultImpl = JsonAttrValue.class)
@JsonSubTypes({
	// The names must match AttributeType constants, because the same "type" property also fills
	// the type field.
	@JsonSubTypes.Type(value = AppliedEnumValue.class, name = "ENUM"),
	@JsonSubTypes.Type(value = JsonEnumDefValue.class, name = "ENUM_DEFINITION"),
	@JsonSubTypes.Type(value = GJsonListValue.class, name = "LIST"),
	@JsonSubTypes.Type(value = JsonAttrValue.class, names = {"INT", "FLOAT", "BOOL", "STRING", "HTML", "RESOURCE", "REFERENCE", "DATE"})
})
public class JsonAttrValue {
	/**
	 * Turns the items of list values into their models.
	 */
	protected static final ObjectMapper MAPPER = new ObjectMapper();

	// Filled from "type" too, since visible = true passes the property on to the bean.
	private AttributeType type;
	// Kept as JSON gave it; list items stay raw maps until GJsonListValue converts them.
	private Object value;

	public AttributeType getType() {
		return type;
	}

	/**
	 * The JSON value as read: String, Integer, Double, Boolean, or the raw items of a list.
	 */
	public Object getValue() {
		return value;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " [type=" + type + ", value=" + value + "]";
	}
}
