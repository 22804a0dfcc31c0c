/*
 * Collapses every selected virtual node inside one tree transaction named "Hide selected
 * elements", committing once after all nodes and rolling back on any exception. Nodes that are not
 * virtual nodes are skipped. The command is enabled only when the selection is non-empty and holds
 * nothing but virtual nodes.
 */
package com.galdafen.requality.eclipse.handlers;

import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.core.selection.SelectionManager;
import com.galdafen.requality.nodetypes.VirtualNode;

import java.util.List;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;

public class HideInstancerNode  extends AbstractHandler{

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		
		List<TreeNode> nodes = SelectionManager.getOne().getSelectedNodes();
		if(nodes == null || nodes.size() < 1)
			return null;
		try{
			// Only the first node's tree is put in a transaction and committed, even when several
			// nodes are selected.
			nodes.get(0).getTreeDB().startTransaction("Hide selected elements");
		for (TreeNode node : nodes)
		{
			if (!node.getType().equals("VirtualNode")) continue;
				((VirtualNode)node).collapse();
			node.commitAttributes();			
		}		
		nodes.get(0).getTreeDB().commit();
		}catch(Exception e){
			nodes.get(0).getTreeDB().rollback();
		}
		return null;
	}
	
	@Override
	public boolean isEnabled()
	{
		List<TreeNode> nodes = SelectionManager.getOne().getSelectedNodes();
		if(nodes == null || nodes.size() == 0)
			return false;
	
		for (TreeNode node : nodes)
		{
			if(!node.getType().equals("VirtualNode"))
				return false;
		}
		
		return true;			
	}
}
