/*
 * Walks a node tree depth first in preorder from a start node, using a list as an explicit stack.
 * Each call to next takes the front node and puts its children in front, in reverse, so that the
 * first child is visited next. The constructor flags choose which children are fetched, work or
 * shown, and whether they are sorted or only loaded. Virtual nodes can be returned while their
 * children are skipped.
 */
package com.galdafen.requality.tools;

import com.galdafen.requality.core.TreeNode;

import java.util.Iterator;
import java.util.LinkedList;

public class DeepFirstTreeWalker extends TreeWalker {
	boolean ignoreVirtual = false;

	boolean sorted = true;

	boolean declarative = true;

	boolean onlyloaded = false;

	boolean ignoreCPUP = false;

	boolean nch = false;

	public DeepFirstTreeWalker(TreeNode startNode, boolean ignoreVirtual, boolean sorted, boolean declarative) {
		this(startNode, ignoreVirtual, sorted, declarative, false, false);
	}

	/**
	 * The onlyloaded argument sets both onlyloaded and ignoreCPUP; setIgnoreUnloaded later changes
	 * only onlyloaded.
	 */
	public DeepFirstTreeWalker(TreeNode startNode, boolean ignoreVirtual, boolean sorted, boolean declarative, boolean notcheck, boolean onlyloaded) {
		super(startNode);
		this.ignoreVirtual = ignoreVirtual;
		this.sorted = sorted;
		this.nch = notcheck;
		this.declarative = declarative;
		this.ignoreCPUP = onlyloaded;
		this.onlyloaded = onlyloaded;
	}

	/**
	 * Defaults: skip children of virtual nodes, sorted work children, all nodes.
	 */
	public DeepFirstTreeWalker(TreeNode startNode) {
		this(startNode, true, true, true, false, false);
	}

	public Iterator<TreeNode> iterator() {
		return new Iterator<TreeNode>() {
			private LinkedList<TreeNode> stack = new LinkedList<TreeNode>();
			{
				stack.add(getStart());
			}

			public boolean hasNext() {
				return !stack.isEmpty();
			}

			public TreeNode next() {
				TreeNode result = stack.removeFirst();
				// Disposed nodes are skipped, except when the stack runs out, in which case the
				// last one removed is still returned.
				while (result != null && result.isDisposed() && !stack.isEmpty()) {
					result = stack.removeFirst();
				}
				// Returns null for a missing or untyped node, even though more nodes may remain.
				if (result == null || result.getType() == null) return null;
				if (!result.getType().equals("VirtualNode") || !ignoreVirtual) {
					TreeNode[] children = declarative ?
						(sorted ? result.getSortedWorkChildren(null, null, nch, onlyloaded, ignoreCPUP)
							: result.getWorkChildren(null, nch, onlyloaded, ignoreCPUP))
						: (sorted ? result.getSortedShownChildren(null, null, nch, onlyloaded)
							: result.getShownChildren(null, nch, onlyloaded));
					// Pushing from last to first leaves children in their original order at the
					// front of the stack.
					for (int i = children.length - 1; i >= 0; i--) {
						TreeNode node = children[i];
						if (node != null && node.getType() != null) {
							stack.addFirst(node);
						}
					}
				}
				return result;
			}

			public void remove() {
				throw new UnsupportedOperationException();
			}
		};
	}

	public void setIgnoreUnloaded(boolean onlyLoaded) {
		this.onlyloaded = onlyLoaded;
	}
}
