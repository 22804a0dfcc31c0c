/*
 * Prompts for the name of a new document folder under the parent node par and supplies it, with
 * the single element type DocFolder and an empty attribute step, to the overridden methods of
 * NewElementHandler.
 */
package com.galdafen.requality.eclipse.handlers.document;

import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.eclipse.handlers.NewElementHandler;
import com.galdafen.requality.tools.RequalityCLI;

import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.ui.PlatformUI;

public class CreateDocFolderHandler extends NewElementHandler {
	
	@Override
	protected String getNewId(TreeNode par, String type) {
		// The dialog is pre-filled with an id from RequalityCLI.getNextId using the prefix
		// new_folder_. The validator returns an error text to show, or null to allow OK.
		InputDialog dlg = new InputDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), "New Document Folder", "Enter folder name", RequalityCLI.getNextId(par, type, "new_folder_"), new IInputValidator() {
			public String isValid(String newText) {
				// Checks run on the trimmed text, so a name made only of spaces is rejected as
				// empty.
				newText=newText.trim();
				if (newText.length()==0) return "enter folder name";
				if (newText.lastIndexOf("/")!=-1) return "folder name can't contains '/'";
				if (par.findChild(newText)!=null) return "child with same id is exist";
				// This check does not depend on the entered text: it asks the tree logic whether
				// this type may be created under par at all, so when it fails every name is
				// refused.
				if (!par.getTreeDB().getTreeLogic().canBeCreatedIn(type, par))
				{
					return "This folder cannot contain " + newText;
				}
				
				return null;
			}
		});

		// Null means the dialog was cancelled.
		if (dlg.open()==InputDialog.OK) return dlg.getValue();
		return null;
	}
	
	@Override
	public String[] getElementTypes() {
		return new String[]{"DocFolder"};
	}
	
	@Override
	protected void setElementSpecificAttributes(TreeNode nn) {
		
	}

}
