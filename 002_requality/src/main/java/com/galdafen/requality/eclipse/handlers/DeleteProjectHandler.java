/*
 * Deletes the workspace project that is first in the active window's selection, after the user
 * confirms; a selection whose first element is not a project does nothing.
 */
package com.galdafen.requality.eclipse.handlers;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.PlatformUI;

public class DeleteProjectHandler extends AbstractHandler {

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		IStructuredSelection selection = (IStructuredSelection) PlatformUI.getWorkbench().getActiveWorkbenchWindow()
				.getSelectionService().getSelection();
		if (selection.getFirstElement() instanceof IProject) {
			IProject project = (IProject) selection.getFirstElement();
			try {
				if (MessageDialog.openConfirm(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), "Delete Project",
						"Delete '" + project.getName() + "' Project?")) {
					// false means not forced, so out-of-sync resources can raise a CoreException,
					// which is only printed; a null monitor means no progress reporting.
					project.delete(false, null);
				}
			} catch (CoreException e) {
				e.printStackTrace();
			}
		}

		return null;
	}
}
