package com.galdafen.requality.eclipse.tools;

import com.galdafen.requality.core.TreeNode;

/**
 * Listener for changes of the active node.
 */
public interface IUIStateChangeListener {

  /**
   * Called when the active node is changed.
   * 
   * @param node
   *          newly selected node
   */
  void newActiveNode(TreeNode node);

}
