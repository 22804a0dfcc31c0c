/*
 * Pairs a tree node with a prefix string and builds a display text from them, with a flag that
 * leaves the node out of that text.
 */
package com.galdafen.requality.eclipse.views;

import com.galdafen.requality.core.ITreeNodeProvider;
import com.galdafen.requality.core.TreeNode;

public class PrefixAndTreeNode implements ITreeNodeProvider{
	private TreeNode node;
	private String prefix;
	private boolean ignoreNode;
	
	public PrefixAndTreeNode(TreeNode tn,String _prefix){
		this(false,tn,_prefix);
	}

	public PrefixAndTreeNode(boolean _ignoreNode,TreeNode tn,String _prefix){
		this.node = tn;
		this.prefix = _prefix;
		this.ignoreNode = _ignoreNode;
	}
	@Override
	public String toString(){
		// For prefix "A" and a node named "B" this gives "A[_prefix]B"; with ignoreNode set it
		// gives just "A", and the node is not read at all.
		return prefix+(ignoreNode?"":"[_prefix]"+node.getUserVisibleName());
	}
	public TreeNode getNode(){
		return node;
	}
	
}
