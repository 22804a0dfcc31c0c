package com.galdafen.requality.tools;

import com.galdafen.requality.core.TreeNode;

/**
 * Base of the tree walkers: holds the node a walk starts from; subclasses define the order in
 * which nodes are returned by iterator().
 */
public abstract class TreeWalker implements Iterable<TreeNode> {
	/**
	 * Fixed for the walker's life: the field is private with no setter, so iterator() starts here.
	 */
	private TreeNode start;

	public TreeWalker(TreeNode startNode) {
		this.start = startNode;
	}

	public TreeNode getStart() {
		return start;
	}
}
