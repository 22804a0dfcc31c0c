/*
 * Renames a single selected document folder and rewrites requirement locations that pointed into
 * its subtree. execute validates the new name through the tree logic in a dialog. It then changes
 * the id inside a transaction and calls updateRequirements with the old and new qualified ids
 * before committing. isEnabled turns the command off for multiple selections and for nodes
 * directly under the tree root.
 */
package com.galdafen.requality.eclipse.handlers.document;

import com.galdafen.requality.core.ITreeLogic;
import com.galdafen.requality.core.TreeDB;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.eclipse.ui.cnf.RequalityCNF;
import com.galdafen.requality.nodetypes.DocFolder;
import com.galdafen.requality.nodetypes.Requirement;
import com.galdafen.requality.tools.DeepFirstTreeWalker;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.ui.PlatformUI;

public class RenameDocFolderHandler extends AbstractHandler {

	public RenameDocFolderHandler() {
	}

	
	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		List<TreeNode> nodes = RequalityCNF.getSelectedNodes();
		// More than one selected node, or a null selection, does nothing.
		if (nodes==null||nodes.size()>1) return null;
		TreeNode node = nodes.get(0);
		if (node==null) return null;
		
		// The parent is cast to DocFolder. The validator uses it to check the new id against
		// siblings.
		final DocFolder parentFolder = (DocFolder) node.getParent();
		String id = node.getId().trim();
		
		InputDialog dlg = new InputDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), "Change name of Document Folder", "Enter Document Folder name", id, new IInputValidator() {
			public String isValid(String newText) {
				try {
					// The tree logic reports each invalid case by exception, mapped here to a
					// message. A plain false return gives a generic one.
					if (node.getTreeDB().getTreeLogic().isChildIdValidExc(parentFolder, node, newText)) return null;
					return "name is not valid";
				}
				catch(ITreeLogic.IdEmpty e) {return "enter Document Folder name";}
				catch(ITreeLogic.IdContainsWrongChars e) {return "name contains wrong characters - "+e.getWrongCharacter();}
				catch(ITreeLogic.SameIdExistsInChildren e) {return "child with same id already exists";}
			}
		});

		if (dlg.open()==InputDialog.OK) {
			TreeDB db = node.getTreeDB();
			
			// If no transaction can be started, nothing is renamed.
			if (!db.startTransaction("Change id of Document Folder", true)) return null;
			
			// The old qualified id must be read before setId, since the node's qualified id
			// changes with it.
			String oldQId = node.getQualifiedId();
			node.setId(dlg.getValue().trim());
			updateRequirements(db, oldQId, node.getQualifiedId());
			
			db.commit();
		}
		return null;
	}
	/**
	 * Gathers the qualified ids of the renamed subtree. Then, for each requirement under the
	 * requirement root, a location made of oldQId followed by a suffix s is replaced by newQId
	 * followed by s, but only when that new id exists in the subtree.
	 */
	private void updateRequirements(TreeDB db, String oldQId, String newQId) {
		// Qualified ids of the renamed folder and its subtree.
		Set<String> newQIds = new HashSet<String>();
		newQIds.add(newQId);
		for (TreeNode n:new DeepFirstTreeWalker(db.getNode(newQId))) newQIds.add(n.getQualifiedId());
		for (TreeNode node:new DeepFirstTreeWalker(db.getNode(Requirement.getTypeRootQId()))){
			if (node.getType().equals("Requirement")){
				Requirement req = (Requirement) node;
				// Iterates over a copy, so the loop is unaffected by the removals and additions
				// below.
				List<String> locs = new ArrayList<String>(req.getLocationQIds());
				boolean flag = false;
				for (String loc:locs){
					// The prefix test alone would also match siblings whose ids merely start with
					// the old name. The newQIds lookup limits rewrites to ids that exist after the
					// rename.
					if (loc.startsWith(oldQId) && newQIds.contains(newQId+loc.substring(oldQId.length()))) {
						flag = true;
						req.removeLocation(loc);
						req.addLocation(newQId+loc.substring(oldQId.length()));
					}
				}
				// Attributes are saved only for requirements that changed.
				if (flag) req.saveAttributes();
			}
		}
	}
	
	@Override
	public boolean isEnabled() {
		List<TreeNode> nodes = RequalityCNF.getSelectedNodes();
		if (nodes==null||nodes.size()>1) return false;
		TreeNode node = nodes.get(0);
		TreeNode parent = node.getParent();
		TreeDB db = node.getTreeDB();
		// Folders directly under the tree root cannot be renamed.
		if ( parent.getUUId().equals(db.getRootNode().getUUId())) return false;
		return true;
	}
}
