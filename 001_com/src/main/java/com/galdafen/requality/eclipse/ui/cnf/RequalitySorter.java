package com.galdafen.requality.eclipse.ui.cnf;

import com.galdafen.requality.core.ITreeNodeProvider;
import com.galdafen.requality.core.TreeDB;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.core.TreeNodeComparator;
import com.galdafen.requality.core.instancer.Instantiator;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;

/**
 * Orders the elements of Requality trees. Nodes (also nodes wrapped in an ITreeNodeProvider)
 * follow the sorting settings of their tree; nodes of different projects are ordered by
 * the name of their tree.
 * Other elements (projects, strings) come before the nodes and are ordered by their labels.
 */
public class RequalitySorter extends ViewerSorter {

	@Override
	public int category(Object element) {
		// ViewerSorter compares categories first, so category 0 puts non-node elements before
		// nodes.
		return toNode(element) != null ? 1 : 0;
	}

	@Override
	public int compare(Viewer viewer, Object e1, Object e2) {
		TreeNode n1 = toNode(e1);
		TreeNode n2 = toNode(e2);
		if (n1 == null || n2 == null)
			return super.compare(viewer, e1, e2);
		TreeDB db1 = Instantiator.getRootTree(n1.getTreeDB());
		TreeDB db2 = Instantiator.getRootTree(n2.getTreeDB());
		// Nodes of different root trees order by tree name; if either name is null the node
		// comparator of n1's tree decides.
		if (db1 != db2 && db1.getName() != null && db2.getName() != null)
			return db1.getName().compareTo(db2.getName());
		// The comparator comes from n1's tree, so its sorting settings apply to both nodes.
		return TreeNodeComparator.getComparator(n1.getTreeDB()).compare(n1, n2);
	}

	private static TreeNode toNode(Object element) {
		if (element instanceof TreeNode)
			return (TreeNode) element;
		if (element instanceof ITreeNodeProvider)
			return ((ITreeNodeProvider) element).getNode();
		return null;
	}
}
