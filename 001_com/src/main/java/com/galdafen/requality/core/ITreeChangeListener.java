/*
 * Observer of TreeNode changes: a batched list of change events, attribute changes, creation,
 * reordering of children, deletion with a Moment, and moves that carry both the old and the new
 * parent.
 */
package com.galdafen.requality.core;

import com.galdafen.requality.core.attribute.Attribute;

import java.util.List;

public interface ITreeChangeListener {

	void changed(List<TreeNodeChangeEvent> changes);

	void changed(TreeNode treeNode, ChangesSet<Attribute> changes, boolean onModuleRender);

	void created(TreeNode treeNode, boolean onModuleRender);

	void childrenOrderChanged(TreeNode treeNode);

	void deleted(TreeNode treeNode, boolean onModuleRender, Moment moment);

	void moved(TreeNode treeNode, TreeNode oldParent, TreeNode newParent, boolean onModuleRender);

}
