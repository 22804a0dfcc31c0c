package com.galdafen.requality.core.propagators;

import com.galdafen.requality.core.ChangesSet;
import com.galdafen.requality.core.Moment;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.core.attribute.Attribute;

/**
 * Registered on a node, carries the attribute changes of that node on to other nodes. TreeDB asks
 * every propagator of the node before and after saving the changes, and applies those that answer
 * true, in the order of their priority.
 */
public interface IAttributeChangePropagator {

	/**
	 * Called at each moment, and only a true answer leads to apply, so a propagator meant for one
	 * moment must check the moment itself.
	 */
	public boolean shouldBeApplied(TreeNode node, ChangesSet<Attribute> changes, Moment moment);

	public void apply(TreeNode node, ChangesSet<Attribute> changes);

	/**
	 * Propagators with a lower priority are applied first.
	 */
	public int getPriority();
}
