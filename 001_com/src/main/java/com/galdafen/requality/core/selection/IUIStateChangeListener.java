package com.galdafen.requality.core.selection;

import com.galdafen.requality.core.TreeNode;

import java.util.List;

/* * SelectionManager listener */
public interface IUIStateChangeListener {
	/**
	 * New TreeNode set as active
	 * @param newActiveNodes
	 */
	public void newActiveNodes(List<TreeNode> newActiveNodes);
}
