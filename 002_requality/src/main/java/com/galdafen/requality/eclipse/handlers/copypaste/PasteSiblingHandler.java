/*
 * Pastes the clipboard nodes next to the selected node rather than into it, reusing pasteNodes
 * with the selected node's parent as the target. The command is enabled only when exactly one node
 * is selected, the clipboard is not empty, every copied type fits the parent and the selection is
 * not the Requirement type root.
 */
package com.galdafen.requality.eclipse.handlers.copypaste;

import com.galdafen.requality.core.NodeDesc;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.core.operations.CopyPasteHelper;
import com.galdafen.requality.core.selection.SelectionManager;
import com.galdafen.requality.nodetypes.Requirement;

import java.util.List;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;

public class PasteSiblingHandler extends PasteIntoHandler {

	public Object execute(ExecutionEvent event) throws ExecutionException {
		List<TreeNode> selected = SelectionManager.getOne().getSelectedNodes();
		if (selected != null && selected.size() == 1) {
			// Passing the selected node as anchor places the pasted nodes right after it and skips
			// the grandparent fallback, which only runs without an anchor.
			return pasteNodes(selected.get(0).getParent(), selected.get(0), true, false, false, false);
		}
		return null;
	}
	
	public boolean checkSibling () {
		List<TreeNode> selected = SelectionManager.getOne().getSelectedNodes();
		if (selected != null && selected.size() == 1) {
			TreeNode node = selected.get(0);
			
			List<NodeDesc> nodes = CopyPasteHelper.getInstance().getNodes();
			if (CopyPasteHelper.getInstance().isEmpty()) return false;
			for (NodeDesc nd : nodes) {
				if (!node.getTreeDB().getTreeLogic().canBeCreatedIn(nd.getType(), node.getParent())) {
					return false;
				}
			}
			// The Requirement type root accepts no siblings, so pasting next to it stays disabled.
			if (node.getType().equals("Requirement")) {
				return !(node.getQualifiedId().equals(Requirement.getTypeRootQId()));
			}
			return true;
		} 
		return false;
	}
	
	public boolean isEnabled() {
		return checkSibling();
	}
}
