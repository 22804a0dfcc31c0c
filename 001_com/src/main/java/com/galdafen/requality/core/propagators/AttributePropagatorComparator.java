/*
 * Stateless, so every caller can share the single static instance that getOne returns.
 */
package com.galdafen.requality.core.propagators;

import java.util.Comparator;

/**
 * Orders propagators by priority, lowest first.
 */
public class AttributePropagatorComparator implements Comparator<IAttributeChangePropagator> {

	private static AttributePropagatorComparator one = new AttributePropagatorComparator();

	public static AttributePropagatorComparator getOne() {
		return one;
	}

	@Override
	public int compare(IAttributeChangePropagator o1, IAttributeChangePropagator o2) {
		// Integer.compare cannot overflow as a subtraction could with extreme priorities; equal
		// priorities give 0.
		return Integer.compare(o1.getPriority(), o2.getPriority());
	}
}
