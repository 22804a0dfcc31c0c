/*
 * Tree-level change callbacks on TreeNode objects, one event at a time or as a batch of
 * TreeNodeChangeEvent; deletions carry a NodeDesc.
 */
package com.galdafen.requality.core;

import java.util.List;
import java.util.Set;

public interface ITreeChangeListener {

	void created(TreeNode node, boolean local);

	void deleted(NodeDesc node, boolean local);

	void changed(TreeNode node, Set<String> changed, boolean local);

	void moved(TreeNode node, TreeNode oldParent, boolean local);

	void changed(List<TreeNodeChangeEvent> events);

}
