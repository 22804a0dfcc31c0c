package com.galdafen.requality.api.models;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Attributes in a request: {"attributes": {key: value}}.
 */
public class JsonInputAttributes {
	/**
	 * Starts as an empty map, so a request without "attributes" yields an empty map. Insertion
	 * order is kept.
	 */
	private Map<String, JsonAttrValue> attributes = new LinkedHashMap<>();

	public Map<String, JsonAttrValue> getAttributes() {
		return attributes;
	}
}
