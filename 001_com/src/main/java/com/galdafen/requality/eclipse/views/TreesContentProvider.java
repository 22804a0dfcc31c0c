package com.galdafen.requality.eclipse.views;

import com.galdafen.requality.core.TreeDB;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.eclipse.core.EclipseTracker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

/**
 * Content of the node selection trees: the subtree under one node (given by qualified id) of each
 * tree. With the workspace root as input the open trees are the top elements and each shows the
 * children of its root node; with a TreeDB as input that root node itself is the top element.
 * Children can be limited to some node types.
 */
public class TreesContentProvider implements ITreeContentProvider {

	private final String rootQId;
	private List<String> supportedTypes = null;

	public TreesContentProvider(String rootQId) {
		this.rootQId = rootQId;
	}

	public String getRootQId() {
		return rootQId;
	}

	/**
	 * Only nodes of these types are shown below the root node; null shows every type.
	 */
	public void setSupportedTypes(String[] types) {
		// null shows every type again.
		supportedTypes = types == null ? null : Arrays.asList(types);
	}

	@Override
	public void dispose() {
	}

	@Override
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
	}

	@Override
	public Object[] getElements(Object inputElement) {
		if (inputElement instanceof IWorkspaceRoot) {
			List<TreeDB> result = new ArrayList<TreeDB>();
			for (TreeDB db : EclipseTracker.getTracker().getTrees()) {
				// Trees without the root node are left out, so every top element has a root to
				// expand.
				if (db.getNode(rootQId) != null)
					result.add(db);
			}
			return result.toArray();
		}
		if (inputElement instanceof TreeDB) {
			TreeNode root = ((TreeDB) inputElement).getNode(rootQId);
			// A tree without the root node shows nothing.
			return root == null ? new Object[0] : new Object[] { root };
		}
		if (inputElement instanceof TreeNode)
			return getChildren(inputElement);
		return new Object[0];
	}

	@Override
	public Object[] getChildren(Object parentElement) {
		TreeNode parent = null;
		if (parentElement instanceof TreeDB)
			parent = ((TreeDB) parentElement).getNode(rootQId);
		else if (parentElement instanceof TreeNode)
			parent = (TreeNode) parentElement;
		// A missing root or a disposed parent gives no children, so removed nodes are not walked.
		if (parent == null || parent.isDisposed())
			return new Object[0];
		List<TreeNode> result = new ArrayList<TreeNode>();
		for (TreeNode node : parent.getSortedShownChildren()) {
			// The type filter applies at every level; null entries are skipped.
			if (node != null && (supportedTypes == null || supportedTypes.contains(node.getType())))
				result.add(node);
		}
		return result.toArray();
	}

	@Override
	public Object getParent(Object element) {
		if (element instanceof TreeNode) {
			TreeNode node = (TreeNode) element;
			// A disposed node has no parent.
			if (node.isDisposed())
				return null;
			// The root node hangs under its tree, which is the top element for a workspace input
			// and the input itself otherwise.
			if (rootQId.equals(node.getQualifiedId()))
				return node.getTreeDB();
			return node.getShownParent();
		}
		return null;
	}

	@Override
	public boolean hasChildren(Object element) {
		// Builds the whole filtered child list, so a node whose children are all filtered out
		// shows no expander.
		return getChildren(element).length > 0;
	}
}
