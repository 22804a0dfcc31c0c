/*
 * Supplies empty callbacks for single node events and turns a batch of change events into calls to
 * the overloads that take an extra flag. For each event, in list order, element 0 of its arguments
 * array is that boolean flag. For change events element 1 holds the changed key set, and for move
 * events it holds the old parent. An event of any other type leads to no call.
 */
package com.galdafen.requality.eclipse.core;

import com.galdafen.requality.core.NodeDesc;
import com.galdafen.requality.core.TreeChangeListener;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.core.TreeNodeChangeEvent;

import java.util.List;
import java.util.Set;

public class DefaultTreeChangeListener extends TreeChangeListener
{

	@Override
	public void created(TreeNode node)
	{
	}

	@Override
	public void changed(TreeNode node, Set<String> set)
	{
	}

	@Override
	public void deleted(NodeDesc node)
	{
	}

	@Override
	public void moved(TreeNode node, TreeNode oldParent)
	{
	}

	@Override
	public void changed(List<TreeNodeChangeEvent> changeEvents)
	{
		for (TreeNodeChangeEvent ce : changeEvents)
		{
			switch (ce.getType())
			{
				case CREATE:
					created(ce.getTreeNodeTarget(), (boolean) ce.getArguments()[0]);
					break;
				case CHANGE:
					// Argument positions differ from the overload's parameter order: the key set
					// is at index 1 and the flag at index 0.
					changed(ce.getTreeNodeTarget(), (Set<String>) ce.getArguments()[1], (boolean) ce.getArguments()[0]);
					break;
				case DELETE:
					deleted(ce.getNodeDescTarget(), (boolean) ce.getArguments()[0]);
					break;
				case MOVE:
					moved(ce.getTreeNodeTarget(), (TreeNode) ce.getArguments()[1], (boolean) ce.getArguments()[0]);
					break;
			}
		}
	}
}
