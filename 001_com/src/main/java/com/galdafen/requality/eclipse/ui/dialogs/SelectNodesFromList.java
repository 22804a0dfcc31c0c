/*
 * Replaces the tree content of SelectNodeDialog with a flat list: each given node is a top element
 * with no children and no parent, whatever the viewer input is.
 */
package com.galdafen.requality.eclipse.ui.dialogs;

import com.galdafen.requality.core.TreeDB;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.eclipse.dialogs.SelectNodeDialog;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.widgets.Shell;

/**
 * Node picker over a fixed list of nodes, shown flat. The caption, when given, is the title.
 */
public class SelectNodesFromList extends SelectNodeDialog {

	private final List<TreeNode> nodes;
	private final String caption;

	public SelectNodesFromList(List<TreeNode> nodes, Shell shell, TreeDB treedb, String caption) {
		super(shell, treedb);
		// The list is copied, so later changes to the caller's list do not change the choices.
		this.nodes = new ArrayList<TreeNode>(nodes);
		this.caption = caption;
	}

	@Override
	public String getTitle() {
		// A null or empty caption falls back to the title of SelectNodeDialog.
		if (caption != null && caption.length() > 0)
			return caption;
		return super.getTitle();
	}

	@Override
	protected ITreeContentProvider getContentProvider() {
		return new ITreeContentProvider() {
			public void dispose() {
			}

			public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
			}

			public Object[] getElements(Object inputElement) {
				// The input is ignored; the nodes come back in the order of the given list.
				return nodes.toArray();
			}

			public Object[] getChildren(Object parentElement) {
				return new Object[0];
			}

			public Object getParent(Object element) {
				return null;
			}

			public boolean hasChildren(Object element) {
				return false;
			}
		};
	}
}
