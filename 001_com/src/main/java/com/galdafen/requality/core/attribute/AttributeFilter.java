package com.galdafen.requality.core.attribute;

import com.galdafen.requality.core.IAttributeFilter;

/**
 * Predefined attribute filter for NodeFilter. System attributes starting with "_" are ignored; only string and reference
 * attributes pass the filter.
 * 
 *
 * 
 */
public class AttributeFilter implements IAttributeFilter {
	@Override
	public boolean filter(final Attribute a) {
		// "_" keys are dropped before the type test, so hidden string attributes never pass.
		if (a.getKey().startsWith("_")) {
			return false;
		}
		return a.getType().equals(AttributeType.REFERENCE) || a.getType().equals(AttributeType.STRING);
	}
}
