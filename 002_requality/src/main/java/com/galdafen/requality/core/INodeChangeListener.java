/*
 * Callbacks for a tree node being moved, having an attribute changed, or being deleted.
 */
package com.galdafen.requality.core;

public interface INodeChangeListener {

	public void moved(TreeNode node, TreeNode oldParent, TreeNode newParent);

	public void attributeChange(TreeNode node, String attributeName);

	public void deleted(TreeNode node);
}
