/*
 * Node selection dialog limited to requirements: the tree starts at the requirement type root, the
 * content provider is given the single supported type "Requirement", and the create button is
 * offered so a new requirement can be made under the selected node.
 */
package com.galdafen.requality.eclipse.dialogs;

import com.galdafen.requality.core.TreeDB;
import com.galdafen.requality.eclipse.views.TreesContentProvider;
import com.galdafen.requality.nodetypes.Requirement;

import org.eclipse.swt.widgets.Shell;

public class SelectReqDialog extends SelectNodeDialog {

	public SelectReqDialog(Shell shell, TreeDB treedb) {
		super(shell, treedb);
	}

	public SelectReqDialog(Shell shell, TreeDB treedb, boolean started) {
		super(shell, treedb, started);
	}
	
	@Override
	public String getTitle() {
		return "Requirement selection";
	}
	
	@Override
	protected TreesContentProvider getContentProvider() {
		TreesContentProvider contentProvider = new TreesContentProvider(Requirement.getTypeRootQId());
		contentProvider.setSupportedTypes(new String[] {"Requirement"}); //$NON-NLS-1$
		return contentProvider;
	}

	@Override
	public boolean canCreateNodes() {
		return true;
	}
}
