/*
 * Deletes selected virtual nodes and instance folders as a delete handler. process skips any node
 * that is already processed, cannot be deleted or has another type. For each remaining node it
 * gathers the UUIDs of the node's subtree, deletes the node, then adds those UUIDs to the shared
 * processed list, so later selected nodes inside a removed subtree are skipped.
 */
package com.galdafen.requality.eclipse.handlers;

import com.galdafen.requality.core.IDeleteHandler;
import com.galdafen.requality.core.TreeNode;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;

public class DeleteVirtualNodeHandler extends AbstractHandler implements IDeleteHandler {

	/**
	 * Depth-first walk that adds the node's own UUID before those of its work children; a child
	 * whose lookup or recursion throws is dropped together with the rest of its subtree.
	 */
	public void recUpdateProcessed(TreeNode node, List<UUID> toprocess){
		toprocess.add(node.getUUId());
		for (UUID uid : node.getWorkChildrenUUIDs()) {
			try {
				TreeNode childNode = node.getTreeDB().getNode(uid);
				recUpdateProcessed(childNode, toprocess);
			} catch (Exception ex){
			}
		}		
	}
	
	public boolean isSuitableFor(TreeNode tn){
		return tn.getType().equals("VirtualNode") || tn.getType().equals("InstancesFolder");
	}
	
	@Override
	public void process(List<TreeNode> nodes,List<UUID>processed, boolean multi) throws ExecutionException {
		for(TreeNode node : nodes){
			if(processed.contains(node.getUUId()) || !node.getTreeDB().getTreeLogic().canBeDeleted(node) || !isSuitableFor(node))
				continue;
			List<UUID> toprocess = new ArrayList<UUID>();
			recUpdateProcessed(node, toprocess);
			node.delete();
			processed.addAll(toprocess);
		}
	}
	
	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		return null;
	}
	
    @Override
    public String[] getWarnings(List<TreeNode> nodes){
    	return null;
    }

	@Override
	public String titleOverride(List<TreeNode> nodes) {
		return null;
	}
}
