/*
 * Deletes selected requirement and text nodes for a delete command. isSuitableFor picks the node
 * types by their type string, and getWarnings reports when a selected requirement has locations.
 * process deletes each node whose UUID is not yet in the caller's processed list, then adds that
 * node's UUID and those of all its work descendants. Later nodes in the same batch, and later
 * users of the list, therefore skip anything already removed with an ancestor.
 */
package com.galdafen.requality.eclipse.handlers.requirement;

import com.galdafen.requality.core.IDeleteHandler;
import com.galdafen.requality.core.TreeDB;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.nodetypes.Requirement;
import com.galdafen.requality.nodetypes.VirtualNode;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;

public class DeleteRequirementHandler extends AbstractHandler implements IDeleteHandler
{

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException
	{
		return null;
	}

	/**
	 * Appends the UUIDs of node and every descendant reachable through getWorkChildrenUUIDs(true)
	 * in pre-order, resolving each UUID through the node's TreeDB. A UUID that resolves to null is
	 * dropped along with its subtree. For example, A with children B and C, where B has child D,
	 * yields [A, B, D, C].
	 */
	public void recUpdateProcessed(TreeNode node, List<UUID> processed)
	{
		if (node == null) return;
		processed.add(node.getUUId());
		for (UUID uid : node.getWorkChildrenUUIDs(true))
		{
			TreeNode nde = node.getTreeDB().getNode(uid);
			recUpdateProcessed(nde, processed);
		}
	}

	@Override
	public boolean isSuitableFor(TreeNode tn)
	{
		// Matching is on the type string, so only "Requirement" and "TextNode" nodes are accepted.
		return ("Requirement".equals(tn.getType())) || ("TextNode".equals(tn.getType()));
	}

	@Override
	public void process(List<TreeNode> nodes, List<UUID> processed, boolean multi) throws ExecutionException
	{
		for (TreeNode node : nodes)
		{
			if (processed.contains(node.getUUId())) continue;

			if (!((node.getWorkParent() instanceof Requirement) || (node.getWorkParent() instanceof VirtualNode))) continue;

			TreeDB db = node.getTreeDB();
			if (!db.getTreeLogic().canBeDeleted(node))
			{
			}

		}

		for (TreeNode node : nodes)
		{
			if (processed.contains(node.getUUId())) continue;

			// The subtree is collected before delete() and merged after it, so a selected node
			// lying under an already deleted one is skipped rather than deleted twice.
			List<UUID> toprocess = new ArrayList<UUID>();

			recUpdateProcessed(node, toprocess);

			node.delete();
			processed.addAll(toprocess);
		}
	}

	private static String ReqLocProblem = "Selected Requirement (one or more) contains Locations.";

	@Override
	public String[] getWarnings(List<TreeNode> nodes)
	{
		for (TreeNode node : nodes)
		{
			if (isSuitableFor(node))
			{
				Requirement req = (Requirement) node;
				// Returns a single warning as soon as any suitable node has one or more locations;
				// null means there is nothing to warn about.
				if (req.getLocationQIds().size() > 0) return new String[] { ReqLocProblem };
			}
		}

		return null;
	}

	@Override
	public String titleOverride(List<TreeNode> nodes)
	{
		return null;
	}

}
