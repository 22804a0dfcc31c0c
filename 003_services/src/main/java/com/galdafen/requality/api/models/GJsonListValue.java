package com.galdafen.requality.api.models;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.galdafen.requality.core.attribute.AttributeType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * LIST value in a request: {"type": "LIST", "valuesType": ..., "value": [items]}. Items are written
 * like list elements of the responses, without their own type: each is read as a value of the
 * list's item type.
 */
public class GJsonListValue<T extends JsonAttrValue> extends JsonAttrValue {
	private AttributeType listType;

	@JsonProperty("valuesType")
	public AttributeType getListType() {
		return listType;
	}

	@JsonIgnore
	@SuppressWarnings("unchecked")
	public List<T> getValues() {
		List<T> values = new ArrayList<>();
		for (Object item : getItems()) {
			// Copied so the raw item is left unchanged when the type is added.
			Map<String, Object> typed = new LinkedHashMap<>((Map<String, Object>) item);
			// An item's own "type" wins; only untyped items get the list's item type, e.g.
			// {"value": 3} in an INT list becomes {"type": "INT", "value": 3}.
			if (typed.get("type") == null && listType != null)
				typed.put("type", listType.name());
			values.add((T) MAPPER.convertValue(typed, JsonAttrValue.class));
		}
		return values;
	}

	/**
	 * The raw items of "value".
	 */
	@SuppressWarnings("unchecked")
	protected List<Object> getItems() {
		Object value = getValue();
		// A missing "value" gives an empty list.
		if (value == null)
			return new ArrayList<>();
		return (List<Object>) value;
	}
}
