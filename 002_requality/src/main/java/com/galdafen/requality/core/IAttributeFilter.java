/*
 * Predicate deciding whether a single Attribute is selected.
 */
package com.galdafen.requality.core;

import com.galdafen.requality.core.attribute.Attribute;

public interface IAttributeFilter {
	boolean filter(Attribute node);
}
