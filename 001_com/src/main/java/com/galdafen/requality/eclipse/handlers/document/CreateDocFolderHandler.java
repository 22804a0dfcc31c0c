/*
 * Prompts for the identifier of a new DocFolder node under a given parent. It offers a default
 * built by RequalityCLI.getNextId with the "new_folder_" prefix. The dialog's validator decides
 * whether OK can be pressed, and the entered text is returned as the new id. A null result means
 * no identifier was chosen.
 */
package com.galdafen.requality.eclipse.handlers.document;

import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.eclipse.handlers.NewElementHandler;
import com.galdafen.requality.tools.RequalityCLI;

import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.ui.PlatformUI;

public class CreateDocFolderHandler extends NewElementHandler{
	@Override
	protected String getNewIdentifier(final TreeNode par, final String type, final boolean filter) {
		// When filter is false, no dialog is shown and null is returned.
		if (!filter){
			return null;
		}
		InputDialog dlg=new InputDialog(
				PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), "New Document Folder", "Enter folder name", 
				RequalityCLI.getNextId(par, type, "new_folder_"),
				new IInputValidator(){
					// Every check runs on the trimmed text and in order, so "  " reports the
					// empty-name message before any other rule.
					public String isValid(String newText) {
						newText=newText.trim();
						if (newText.length()==0){
							return "enter folder name";
						}
						if (newText.lastIndexOf("/")!=-1){
							return "folder name can't contains '/'";
						}
						if (par.findWorkChild(newText)!=null){
							return "child with same id is exist";
						}
						if (!par.getTreeDB().getTreeLogic().canBeCreatedIn(type, par)){
							return "This folder cannot contain "+newText;
						}
						return null;
					}
		});
		if (dlg.open()==Window.OK){
			return dlg.getValue();
		}
		return null;
	}
	public String[] getElementTypes(){
		return new String[]{ "DocFolder" };
	}
	protected void setElementSpecificAttributes(TreeNode nn){
	}
}
