package com.galdafen.requality.core.propagators;

import com.galdafen.requality.core.ChangesSet;
import com.galdafen.requality.core.Moment;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.core.attribute.Attribute;

import java.util.HashSet;
import java.util.Set;

/**
 * Registered on the parent of a node whose "_uservisibleid" is built from the parent's visible
 * name. Once the parent's visible id, label, id or ignoreName has changed, the node's
 * "_uservisibleid" is computed again; its own change goes on to its children the same way.
 */
public class UVIDPropagator implements IAttributeChangePropagator {

	/**
	 * The parent's attributes that its visible name is built from.
	 */
	private static Set<String> deps = new HashSet<String>();
	static {
		deps.add("_uservisibleid");
		deps.add("_label");
		deps.add("_id");
		deps.add("ignoreName");
	}

	/**
	 * The child whose visible id depends on the parent this propagator is registered on.
	 */
	private TreeNode node;

	public UVIDPropagator(TreeNode node) {
		this.node = node;
	}

	@Override
	public boolean shouldBeApplied(TreeNode parent, ChangesSet<Attribute> changes, Moment moment) {
		// Only after the parent's change is saved, so the recomputation reads the new values.
		if (moment != Moment.AFTER)
			return false;
		for (String s : deps)
			if (changes.contains(s))
				return true;
		return false;
	}

	@Override
	public void apply(TreeNode parent, ChangesSet<Attribute> changes) {
		node.attrs().updateAttribute("_uservisibleid");
	}

	@Override
	public int getPriority() {
		// Priority 0 runs before any propagator with a positive priority.
		return 0;
	}
}
