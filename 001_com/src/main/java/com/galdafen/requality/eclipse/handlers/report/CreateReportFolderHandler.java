/*
 * Asks the user for the identifier of a new ReportFolder element through a validating input
 * dialog, and the inherited element-creation flow uses that identifier. The element type is fixed
 * to ReportFolder, and no extra attributes are set on the new node.
 */
package com.galdafen.requality.eclipse.handlers.report;

import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.eclipse.handlers.NewElementHandler;
import com.galdafen.requality.tools.RequalityCLI;

import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.ui.PlatformUI;

public class CreateReportFolderHandler extends NewElementHandler {

	@Override
	protected String getNewIdentifier(final TreeNode parent, final String type, boolean filter) {
		if (!filter) {
			return null;
		}
		InputDialog dlg = new InputDialog(
		    PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
		    "New Report Folder", "Enter folder name",
		    RequalityCLI.getNextId(parent, type, "new_folder_"),
		    new IInputValidator() {
			    @Override
			    public String isValid(String newText) {
				    newText = newText.trim();
				    if (newText.length() == 0)
					    return "enter folder name";
				    if (newText.lastIndexOf("/") != -1)
					    return "folder name can't contains '/'";
				    if (parent.findWorkChild(newText) != null)
					    return "child with same id is exist";
				    // This check ignores the typed name, so when it fails, every name is rejected
				    // with the same message.
				    if (!parent.getTreeDB().getTreeLogic().canBeCreatedIn(type, parent)) {
					    return "This folder cannot contain " + newText;
				    }

				    return null;
			    }
		    });
		if (dlg.open() == Window.OK)
			return dlg.getValue();
		return null;
	}

	@Override
	public String[] getElementTypes() {
		return new String[] { "ReportFolder" };
	}

	@Override
	protected void setElementSpecificAttributes(TreeNode node) {
	}

}
