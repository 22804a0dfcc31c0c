package com.galdafen.requality.api.models;

/**
 * Base of the JSON response models. Responses are values: each model compares, hashes and prints
 * by its content.
 */
public abstract class JsonOutputBase {

	/**
	 * These three are abstract so that every response model must supply its own content-based
	 * version.
	 */
	@Override
	public abstract int hashCode();

	@Override
	public abstract boolean equals(Object obj);

	@Override
	public abstract String toString();
}
