package com.galdafen.requality.eclipse.handlers.location;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.PlatformUI;

/**
 * Location remover of the plug-in: the shared logic of the core one, with its confirmations and
 * errors shown in dialogs. Installed by the Activator through init.
 */
public class CommonRemoveLocation extends com.galdafen.requality.core.operations.CommonRemoveLocation {

	@Override
	public boolean openConfirm(String title, String message) {
		// True only when the user presses OK.
		return MessageDialog.openConfirm(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), title, message);
	}

	@Override
	public void openError(String title, String message) {
		// Parented on the active workbench window's shell, so both methods need the UI thread.
		MessageDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), title, message);
	}
}
