/*
 * IDMapping that also nests the identifiers of a node's work children. fromNode builds the whole
 * subtree by recursion, depth-first.
 */
package com.galdafen.requality.api.models;

import com.galdafen.requality.core.TreeNode;

import java.util.ArrayList;
import java.util.List;

/**
 * Identifiers of a node and, nested, of its whole subtree of work children in sorted order.
 */
public class IDTree extends IDMapping {
	private List<IDTree> children;

	public IDTree(TreeNode node, List<IDTree> children) {
		super(node.getUUId(), node.getId(), node.getQualifiedId());
		this.children = children;
	}

	public static IDTree fromNode(TreeNode node) {
		List<IDTree> children = new ArrayList<>();
		// The recursion is as deep as the subtree is high, and the children keep the order
		// getSortedWorkChildren gives.
		for (TreeNode child : node.getSortedWorkChildren())
			children.add(fromNode(child));
		return new IDTree(node, children);
	}

	public List<IDTree> getChildren() {
		return children;
	}

	@Override
	public int hashCode() {
		return 31 * super.hashCode() + children.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		// super.equals has already required the exact same class, so the cast is reached only for
		// an IDTree; && skips it otherwise.
		return super.equals(obj) && children.equals(((IDTree) obj).children);
	}

	@Override
	public String toString() {
		return "IDTree [" + super.toString() + ", children=" + children + "]";
	}
}
