/*
 * Report version of the tree node selection page: the selection is refused, with a status message,
 * when any selected node has type "VirtualNode". A null selection is refused too; otherwise the
 * superclass check decides.
 */
package com.galdafen.requality.eclipse.wizards;

import com.galdafen.requality.core.TreeNode;

import org.eclipse.jface.viewers.ISelection;

public class ReportTreenodeSelectionPage extends TreeNodeSelectionPage {

	public ReportTreenodeSelectionPage(ISelection selection, String root, int options, String name) {
		super(selection, root, options, name);
	}

	@Override
	public boolean checkCanSelectNode() {
		TreeNode[] nodes = getSelectedNodes();
		if (nodes == null) 
			return false;
		for (TreeNode node : nodes) {
			if ("VirtualNode".equals(node.getType())) {
				updateStatus("Virtual nodes cannot be selected");
				return false;
			}
		}
		return super.checkCanSelectNode();
	}

}
