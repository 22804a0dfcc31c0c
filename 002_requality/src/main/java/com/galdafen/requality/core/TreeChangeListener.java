package com.galdafen.requality.core;

import com.galdafen.requality.core.attribute.Attribute;

/**
 * Adapter for listeners that ignore the "internal" flag. Every event is forwarded to the
 * short form whether or not it is internal.
 */
public abstract class TreeChangeListener implements ITreeChangeListener {

	@Override
	public void changed(final TreeNode node, final ChangesSet<Attribute> what, final boolean internal) {
		changed(node, what);
	}

	public abstract void changed(TreeNode node, ChangesSet<Attribute> what);

	@Override
	public void created(final TreeNode node, final boolean internal) {
		created(node);
	}

	public abstract void created(TreeNode node);

	@Override
	public void deleted(final TreeNode node, final boolean internal, final Moment m) {
		deleted(node);
	}

	@Override
	public void moved(final TreeNode node, final TreeNode oldParent, final TreeNode newParent, final boolean internal) {
		moved(node, oldParent, newParent);
	}

	public abstract void deleted(TreeNode node);

	public abstract void moved(TreeNode node, TreeNode oldParent, TreeNode newParent);
}
