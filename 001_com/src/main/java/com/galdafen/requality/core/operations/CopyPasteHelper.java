/*
 * Holds the most recently copied nodes as a lazily created, process-wide clipboard. setNodes
 * converts tree nodes to NodeDesc descriptors; getNodes and isEmpty read them back until setEmpty
 * clears them.
 */
package com.galdafen.requality.core.operations;

import com.galdafen.requality.core.NodeDesc;
import com.galdafen.requality.core.TreeNode;

import java.util.ArrayList;
import java.util.List;

public class CopyPasteHelper {
	private static CopyPasteHelper instance = null;

	/**
	 * Null and an empty list both count as nothing to paste.
	 */
	private List<NodeDesc> nodesToCopy = null;
	
	private CopyPasteHelper(){
		
	}
	
	public static CopyPasteHelper getInstance(){
		if (instance==null){
			instance= new CopyPasteHelper();
		}
		return instance;
	}

	public List<NodeDesc> getNodes() {
		return nodesToCopy;
	}
	
	public void setNodesDescs(List<NodeDesc> nodes) {
		nodesToCopy=nodes;
	}
	
	public void setNodes(List<TreeNode> nodes) {
		List<NodeDesc> descs = new ArrayList<>();
		for (TreeNode node: nodes) {
			descs.add(NodeDesc.fromNode(node,true, false));
		}
		nodesToCopy=descs;
	}
	
	public boolean isEmpty(){
		return (nodesToCopy==null || nodesToCopy.isEmpty());
	}
	
	public void setEmpty(){
		nodesToCopy=null;
	}



}
