package com.galdafen.requality.api.models;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * ENUM value in a request: the value and, as "enumName", the key of the project's enum definition
 * it belongs to.
 */
public class AppliedEnumValue extends JsonAttrValue {
	private String baseKey;

	/**
	 * Read and written as "enumName"; the field name is not used in JSON.
	 */
	@JsonProperty("enumName")
	public String getBaseKey() {
		return baseKey;
	}

	@Override
	public String toString() {
		return "AppliedEnumValue [enumName=" + baseKey + ", value=" + getValue() + "]";
	}
}
