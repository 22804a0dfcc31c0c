/*
 * Gives empty bodies for the added, changed, deleted and moved tree callbacks, so a subclass
 * overrides only the events it needs, as TreesTracker does for deletions.
 */
package com.galdafen.requality.eclipse.tools;

import com.galdafen.requality.core.ITreeChangeListener;
import com.galdafen.requality.core.TreeNode;

public class DefaultTreeChangeListener implements ITreeChangeListener {

  public void added(TreeNode node) {
  }

  public void changed(TreeNode node) {
  }

  public void deleted(TreeNode node) {
  }

  public void moved(TreeNode node, TreeNode oldParent) {
  }

}
