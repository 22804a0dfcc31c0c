package com.galdafen.requality.api.models;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.List;

/**
 * ENUM_DEFINITION value in a request: {"type": "ENUM_DEFINITION", "valuesType": ..., "value":
 * [{"value": ..., "comment": ...}]}.
 */
public class JsonEnumDefValue extends GJsonListValue<JsonEnumValue> {

	@Override
	@JsonIgnore
	public List<JsonEnumValue> getValues() {
		List<JsonEnumValue> values = new ArrayList<>();
		for (Object item : getItems())
			values.add(MAPPER.convertValue(item, JsonEnumValue.class));
		return values;
	}
}
