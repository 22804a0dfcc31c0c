/*
 * Deletes selected requirements through the delete-handler contract, because the command's execute
 * does nothing. process walks the selection and first removes every location attached to a
 * requirement or to its nested child requirements. Only after that does it delete the node itself.
 * A caller-owned list of processed UUIDs is shared across all these steps. A node already handled
 * as part of an earlier subtree is therefore skipped, so it is not deleted twice.
 */
package com.galdafen.requality.eclipse.handlers.requirement;

import com.galdafen.requality.core.IDeleteHandler;
import com.galdafen.requality.core.TreeDB;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.eclipse.handlers.location.CommonRemoveLocation;
import com.galdafen.requality.nodetypes.Location;
import com.galdafen.requality.nodetypes.Requirement;
import com.galdafen.requality.nodetypes.VirtualNode;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;

public class DeleteRequirementHandler extends AbstractHandler implements
		IDeleteHandler {

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		return null;
	}

	/**
	 * Adds the node's UUID and then, depth first, the UUID of every descendant resolved through
	 * its tree DB. Nothing is checked for duplicates, so overlapping walks add ids again.
	 */
	public void recUpdateProcessed(TreeNode loc, List<UUID> list) {
		list.add(loc.getUUId());
		for (UUID lg : loc.getChildrenUUIds()) {
			TreeNode tn = loc.getTreeDB().getNode(lg);
			recUpdateProcessed(tn, list);
		}
	}

	private void deleteLocations(Requirement node, List<UUID> processed) {
		for (Location loc : node.getLocations()) {
			if (processed.contains(loc.getUUId()))
				continue;
			// The location's subtree ids are gathered before the removal, so the walk sees the
			// full child set.
			List<UUID> toprocess = new ArrayList<UUID>();
			recUpdateProcessed(loc, toprocess);
			CommonRemoveLocation.RemoveLocation(loc, node, null, true);
			processed.addAll(toprocess);
		}
		for (int j = 0; j < node.sizeChildren(); j++) {
			TreeNode child = node.getChild(j);
			if (processed.contains(child.getUUId()))
				continue;
			// Non-requirement children are not descended into, so any locations under them are
			// left as they are.
			if (!(child instanceof Requirement)) 
				continue;
			Requirement r = (Requirement) child;
			deleteLocations(r, processed);
		}
	}

	@Override
	public boolean isSuitableFor(TreeNode tn) {
		if (!"Requirement".equals(tn.getType()) && !"TextNode".equals(tn.getType())) {
			return false;
		}
		return true;
	}

	@Override
	public void process(List<TreeNode> nodes, List<UUID> processed,
			boolean multi) throws ExecutionException {
		for (TreeNode node : nodes) {
			if (processed.contains(node.getUUId()))
				continue;
			// Nodes whose parent is neither a requirement nor a virtual node are skipped, and so
			// are nodes the tree logic refuses to delete.
			if (!(node.getParent() instanceof Requirement)
					&& !(node.getParent() instanceof VirtualNode))
				continue;

			TreeDB db = node.getTreeDB();

			if (!db.getTreeLogic().canBeDeleted(node)) {
				continue;
			}

			deleteLocations((Requirement) node, processed);

			// The subtree ids are recorded before delete() and added to processed afterwards, so a
			// descendant selected later is recognised and skipped.
			List<UUID> toprocess = new ArrayList<UUID>();
			recUpdateProcessed(node, toprocess);
			node.delete();
			processed.addAll(toprocess);
		}
	}
	private static String ReqLocProblem = "Selected Requirement (one or more) contains Locations.";

	@Override
	public String[] getWarnings(List<TreeNode> nodes) {
		for(TreeNode node : nodes) {
			if(!isSuitableFor(node))
				continue;
			Requirement req = (Requirement)node;
			// One suitable requirement with a location is enough: the single warning is returned
			// once. Null means there are no warnings.
			if(req.getLocationQIds().size() > 0)
				return new String[] {ReqLocProblem};
		}
		return null;
	}

	@Override
	public String titleOverride(List<TreeNode> nodes) {
		return null;
	}

}
