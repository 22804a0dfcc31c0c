/*
 * Renames the single selected document folder. execute shows a dialog prefilled with the trimmed
 * current id and has the tree logic check the new name against the parent folder. On OK it stores
 * the trimmed value inside a transaction. isEnabled keeps the command off unless exactly one node
 * is selected and its work parent is not the tree root.
 */
package com.galdafen.requality.eclipse.handlers.document;

import com.galdafen.requality.core.ITreeLogic;
import com.galdafen.requality.core.TreeDB;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.core.selection.SelectionManager;
import com.galdafen.requality.nodetypes.DocFolder;

import java.util.List;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.ui.PlatformUI;

public class RenameDocFolderHandler extends AbstractHandler {
	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		List<TreeNode> nodes = SelectionManager.getOne().getSelectedNodes();
		if (nodes == null || nodes.size() != 1)
			return null;
		final TreeNode node = nodes.get(0);
		if (node == null)
			return null;
		// The selected node's work parent must be a DocFolder; any other parent makes this cast
		// fail.
		final DocFolder parentFolder = (DocFolder)node.getWorkParent();
		String id=node.getId().trim();
		
		InputDialog dlg = new InputDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), "Change name of Document Folder",
				"Enter Document Folder name", id,
				new IInputValidator() {
					
					@Override
					public String isValid(String newText) {
						
						try{							
							// The tree logic reports empty names, wrong characters and sibling
							// clashes as exceptions, and each is turned into its own message. A
							// plain false result gives the generic message.
							if (!node.getTreeDB().getTreeLogic().isChildIdValidExc(parentFolder, node, newText))
								return "name is not valid";
							else
								return null;
						}catch(ITreeLogic.IdEmpty e){
							return "enter Document Folder name";
						}catch(ITreeLogic.IdContainsWrongChars e){
							return "name contains wrong characters - "+e.getWrongCharacter();
						}catch(ITreeLogic.SameIdExistsInChildren e){
							return "child with same id already exists";
						}						
					}
				});

		if (dlg.open() == Window.OK) {
			TreeDB db = node.getTreeDB();
			// If the transaction cannot be started, the id stays unchanged.
			if (db.startTransaction("Change id of Document Folder", true)) {
				node.getQualifiedId();
				node.setId(dlg.getValue().trim());
				node.commitAttributes();
				db.commit();				
			}
		}
		return null;
	}
	@Override
	public boolean isEnabled() {
		List<TreeNode> nodes = SelectionManager.getOne().getSelectedNodes();
		if (nodes == null || nodes.size() != 1)
			return false;
		final TreeNode node = nodes.get(0);
		TreeNode parent = node.getWorkParent();
		TreeDB db = node.getTreeDB();
		// Nodes whose work parent is the root node cannot be renamed through this command.
		if (parent.getUUId().equals(db.getRootNode().getUUId())){
			return false;
		}
		return true;
	}
}
