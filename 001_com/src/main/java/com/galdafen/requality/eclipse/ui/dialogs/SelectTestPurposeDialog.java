package com.galdafen.requality.eclipse.ui.dialogs;

import com.galdafen.requality.core.TreeDB;
import com.galdafen.requality.eclipse.dialogs.SelectNodeDialog;
import com.galdafen.requality.eclipse.views.TreesContentProvider;
import com.galdafen.requality.nodetypes.Requirement;

import org.eclipse.swt.widgets.Shell;

/**
 * Picks a test purpose from the requirements tree. Requirements are shown to reach the test
 * purposes beneath them, but only a TestPurpose node can be chosen.
 */
public class SelectTestPurposeDialog extends SelectNodeDialog {

	public SelectTestPurposeDialog(Shell shell, TreeDB treedb) {
		super(shell, treedb);
	}

	@Override
	public String getTitle() {
		return "Test purpose selection";
	}

	@Override
	protected TreesContentProvider getContentProvider() {
		TreesContentProvider contentProvider = new TreesContentProvider(Requirement.getTypeRootQId());
		// Only Requirement and TestPurpose nodes are shown below the root; a node of another type
		// hides everything beneath it.
		contentProvider.setSupportedTypes(new String[] {"Requirement", "TestPurpose"}); //$NON-NLS-1$ //$NON-NLS-2$
		return contentProvider;
	}

	@Override
	public boolean canSelect() {
		// Requirements can be expanded but never chosen.
		return super.canSelect() && "TestPurpose".equals(selectedNode.getType());
	}
}
