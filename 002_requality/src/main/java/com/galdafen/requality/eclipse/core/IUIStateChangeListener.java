/*
 * Callback taking the list of tree nodes that have just become active.
 */
package com.galdafen.requality.eclipse.core;

import com.galdafen.requality.core.TreeNode;

import java.util.List;

public interface IUIStateChangeListener
{

	 void newActiveNodes(List<TreeNode> nodes);

}
