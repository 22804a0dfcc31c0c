/*
 * Opens the find-node dialog for the navigator in RequalityCNF.activeNavigator, and does nothing
 * when there is none or when its viewer control has been disposed.
 */
package com.galdafen.requality.eclipse.handlers;

import com.galdafen.requality.eclipse.ui.cnf.RequalityCNF;
import com.galdafen.requality.eclipse.ui.dialogs.FindNode;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.ui.PlatformUI;

/**
 * Handler for Find Node
 */
public class FindNodeHandler extends AbstractHandler
{
	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		RequalityCNF navigator = RequalityCNF.activeNavigator;
		if(navigator == null || navigator.getCommonViewer().getControl().isDisposed())
			return null;

		FindNode dialog = new FindNode( PlatformUI.getWorkbench().
				getActiveWorkbenchWindow().getShell(), navigator );
		// Non-blocking, so open returns at once and the dialog stays up while the user keeps
		// working in the workbench.
		dialog.setBlockOnOpen(false);
		dialog.open();
		return null;
	}
}
