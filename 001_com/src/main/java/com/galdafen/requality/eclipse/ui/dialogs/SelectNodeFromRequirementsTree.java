package com.galdafen.requality.eclipse.ui.dialogs;

import com.galdafen.requality.core.ITreeNodeFilter;
import com.galdafen.requality.core.TreeDB;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.eclipse.dialogs.SelectNodeDialog;
import com.galdafen.requality.eclipse.views.TreesContentProvider;
import com.galdafen.requality.nodetypes.Requirement;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Shell;

/**
 * Picks a node of the requirements tree. The content filter decides which nodes the tree holds,
 * the filter of SelectNodeDialog which of them are shown and the enablement filter which of them
 * can be chosen.
 */
public class SelectNodeFromRequirementsTree extends SelectNodeDialog {

	/**
	 * A null filter lets every node through.
	 */
	private ITreeNodeFilter contentFilter = null;
	private ITreeNodeFilter enablementFilter = null;

	public SelectNodeFromRequirementsTree(Shell shell, TreeDB treedb, boolean started) {
		super(shell, treedb, started);
	}

	public void setContentFilter(ITreeNodeFilter contentFilter) {
		this.contentFilter = contentFilter;
	}

	public void setEnablementFilter(ITreeNodeFilter enablementFilter) {
		this.enablementFilter = enablementFilter;
	}

	@Override
	protected TreesContentProvider getContentProvider() {
		// The tree starts at the requirements root.
		return new TreesContentProvider(Requirement.getTypeRootQId()) {
			@Override
			public Object[] getChildren(Object parentElement) {
				Object[] children = super.getChildren(parentElement);
				if (contentFilter == null)
					return children;
				List<Object> result = new ArrayList<Object>();
				for (Object child : children) {
					// Every child here is a TreeNode, as TreesContentProvider.getChildren returns
					// only nodes; a rejected node also hides its whole subtree.
					if (contentFilter.select((TreeNode) child))
						result.add(child);
				}
				return result.toArray();
			}
		};
	}

	@Override
	public boolean canSelect() {
		// The enablement filter is asked only after SelectNodeDialog allows the node.
		if (!super.canSelect())
			return false;
		return enablementFilter == null || enablementFilter.select(selectedNode);
	}
}
