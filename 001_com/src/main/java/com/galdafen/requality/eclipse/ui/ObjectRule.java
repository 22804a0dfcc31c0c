package com.galdafen.requality.eclipse.ui;

import org.eclipse.core.runtime.jobs.ISchedulingRule;

/**
 * Scheduling rule bound to one object (a viewer, an editor). Jobs whose rules are bound to the
 * same object conflict, so they run one at a time and in order; rules bound to different objects
 * do not.
 */
public class ObjectRule implements ISchedulingRule {

	private final Object object;

	public ObjectRule(Object object) {
		this.object = object;
	}

	@Override
	public boolean contains(ISchedulingRule rule) {
		// contains equals isConflicting, so a job holding this rule may begin a nested rule only
		// for the same object.
		return isConflicting(rule);
	}

	@Override
	public boolean isConflicting(ISchedulingRule rule) {
		if (rule == this)
			return true;
		// Objects are matched by identity, not equals.
		return rule instanceof ObjectRule && ((ObjectRule) rule).object == object;
	}
}
