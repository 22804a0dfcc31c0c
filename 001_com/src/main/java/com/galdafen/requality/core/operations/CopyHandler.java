package com.galdafen.requality.core.operations;

import com.galdafen.requality.core.TreeDB;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.core.instancer.Instantiator;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.UUID;

/**
 * Puts the selected nodes on the shared copy/paste buffer.
 */
public class CopyHandler {
	public Object execute(List<TreeNode> nodes) {
		copyNodes(nodes.toArray(new TreeNode[0]), false);//copy so not true
		return null;
	}
	
	/**
	 * If any node is from another root tree or cannot be copied, nothing is copied and the buffer
	 * is left unchanged.
	 */
	public void copyNodes(TreeNode[] nodes, boolean cutNode) {	
		if (nodes == null || nodes.length == 0) return;
		
		TreeDB db = Instantiator.getRootTree(nodes[0].getTreeDB());
		//copy is allowed for same TreeDB with a unique TreeLogic
		for(TreeNode tn: nodes){
			if (!Instantiator.getRootTree(tn.getTreeDB()).equals(db) || !db.getTreeLogic().isCopyable(tn)){
				return;
			}
		}
		
		List<TreeNode> workList=new ArrayList<TreeNode>();
		SortedMap<UUID, String> quids = new TreeMap<>();
		for (TreeNode node: nodes) {
			quids.put(node.getUUId(), node.getQualifiedId());
		}
		for (TreeNode node: nodes) {
			boolean add = true;
			for (TreeNode n2: nodes) {
				if (n2 != node) {
					//we only add a node without a parent in list
					if (quids.get(node.getUUId()).startsWith(quids.get(n2.getUUId())+ "/")) {
						add = false;
						break;
					}
				}
			}
			if (add) {
				workList.add(node);
			}
		}
		
		CopyPasteHelper.getInstance().setNodes(workList);
	}
	
	/**
	 * Uses the same rule as copyNodes.
	 */
	public boolean isEnabled(List<TreeNode> nodes) {
		if (nodes == null || nodes.isEmpty()) return false;

		TreeDB db = Instantiator.getRootTree(nodes.get(0).getTreeDB());
		//copy is allowed for same TreeDB with a unique TreeLogic
		for(TreeNode tn: nodes){
			if (!Instantiator.getRootTree(tn.getTreeDB()).equals(db) || !db.getTreeLogic().isCopyable(tn)){
				return false;
			}
		}
		
		return true;
	}
	
}
