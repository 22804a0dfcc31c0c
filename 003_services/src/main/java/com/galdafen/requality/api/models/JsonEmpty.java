/*
 * Empty JSON answer; INSTANCE lets callers share one object, and every JsonEmpty equals every
 * other and hashes to 0.
 */
package com.galdafen.requality.api.models;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

/**
 * Empty answer, written as {}.
 */
@JsonAutoDetect
public class JsonEmpty extends JsonOutputBase {
	public static final JsonEmpty INSTANCE = new JsonEmpty();

	@Override
	public int hashCode() {
		return 0;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof JsonEmpty;
	}

	@Override
	public String toString() {
		return "JsonEmpty";
	}
}
