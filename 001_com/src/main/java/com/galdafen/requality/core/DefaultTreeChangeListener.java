/*
 * A TreeChangeListener whose single-event hooks do nothing and whose batch changed(List) sends
 * each event to the matching hook by type. Subclasses override only the hooks they need.
 */
package com.galdafen.requality.core;

import com.galdafen.requality.core.attribute.Attribute;

import java.util.List;

public class DefaultTreeChangeListener extends TreeChangeListener {

	@Override
	public void created(TreeNode node) {
	}

	@Override
	public void changed(TreeNode node, ChangesSet<Attribute> what) {
	}

	@Override
	public void deleted(TreeNode node) {
	}

	@Override
	public void moved(TreeNode node, TreeNode oldParent, TreeNode newParent) {
	}

	@Override
	public void changed(List<TreeNodeChangeEvent> changes) {
		// Argument layout per event: index 0 is a Boolean for all except CHILDREN_ORDER_CHANGE;
		// CHANGE has the ChangesSet at 1, MOVE has the old and new parents at 1 and 2, and DELETE
		// has a Moment at 2. The overloads with these extra arguments are inherited.
		for (TreeNodeChangeEvent ce : changes)
			switch (ce.getType()) {
			case CREATE:
				created(ce.getTreeNodeTarget(), (Boolean) ce.getArguments()[0]);
				break;
			case DELETE:
				deleted(ce.getTreeNodeTarget(), (Boolean) ce.getArguments()[0], (Moment)ce.getArguments()[2]);
				break;
			case CHANGE:
				changed(ce.getTreeNodeTarget(), (ChangesSet<Attribute>) ce.getArguments()[1],
						(Boolean) ce.getArguments()[0]);
				break;
			case MOVE:
				moved(ce.getTreeNodeTarget(), (TreeNode) ce.getArguments()[1], (TreeNode) ce.getArguments()[2],
						(Boolean) ce.getArguments()[0]);
				break;
			case CHILDREN_ORDER_CHANGE:
				childrenOrderChanged(ce.getTreeNodeTarget());
				break;
			}
	}

	@Override
	public void childrenOrderChanged(TreeNode node) {
	}

}
