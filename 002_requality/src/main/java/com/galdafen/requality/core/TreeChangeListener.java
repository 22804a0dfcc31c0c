package com.galdafen.requality.core;

import java.util.Set;

/**
 * Adapter for listeners that ignore the "internal" flag. Every event is forwarded to the
 * two-argument form whether or not it is internal.
 */
public abstract class TreeChangeListener implements ITreeChangeListener {

	@Override
	public void changed(final TreeNode node, final Set<String> what, final boolean internal) {
		changed(node, what);
	}

	public abstract void changed(TreeNode node, Set<String> what);

	@Override
	public void created(final TreeNode node, final boolean internal) {
		created(node);
	}

	public abstract void created(TreeNode node);

	@Override
	public void deleted(final NodeDesc node, final boolean internal) {
		deleted(node);
	}

	@Override
	public void moved(final TreeNode node, final TreeNode oldParent, final boolean internal) {
		moved(node, oldParent);
	}

	public abstract void deleted(NodeDesc node);

	public abstract void moved(TreeNode node, TreeNode oldParent);
}
