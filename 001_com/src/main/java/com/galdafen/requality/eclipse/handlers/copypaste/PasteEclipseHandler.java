package com.galdafen.requality.eclipse.handlers.copypaste;

import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.core.operations.PasteIntoHandler;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.PlatformUI;

/**
 * The paste logic of the core with its errors and confirmations shown in dialogs.
 */
public class PasteEclipseHandler extends PasteIntoHandler {

	/**
	 * Same as pasteNodes: the created nodes on success, a message when the paste is refused, null
	 * when the buffer is empty.
	 */
	public Object execute(TreeNode parent, TreeNode lastnode, boolean copyTree, boolean skipTransaction,
			boolean skipDialogs, boolean autoRename) {
		// Public entry to pasteNodes; the flags are passed through unchanged.
		return pasteNodes(parent, lastnode, copyTree, skipTransaction, skipDialogs, autoRename);
	}

	@Override
	protected void showError(String title, String message) {
		// Both dialogs take the active workbench window's shell, so a paste must run on the UI
		// thread.
		MessageDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), title, message);
	}

	@Override
	protected boolean showConfirm(String title, String desc) {
		// True only when the user presses OK; any other answer counts as refused.
		return MessageDialog.openConfirm(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), title, desc);
	}
}
