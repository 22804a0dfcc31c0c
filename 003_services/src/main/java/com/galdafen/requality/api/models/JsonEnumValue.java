package com.galdafen.requality.api.models;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * One value of an enum definition in a request: {"value": ..., "comment": ...}.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NONE)
public class JsonEnumValue extends JsonAttrValue {
	/**
	 * Id.NONE turns off the inherited type handling, so an item needs no "type".
	 */
	private String comment;

	public String getComment() {
		return comment;
	}
}
