/*
 * Runs the workbench delete command. Selected nodes are split between suitable delete handlers and
 * plain deletion, and one confirmation dialog is built from their labels and warnings. All
 * deletions run in one transaction, which is rolled back and rethrown on any exception. A list of
 * processed UUIDs, shared by the handlers and the plain loop, keeps a node from being deleted
 * twice.
 */
package com.galdafen.requality.eclipse.handlers;

import com.galdafen.requality.core.EventSource;
import com.galdafen.requality.core.IDeleteHandler;
import com.galdafen.requality.core.TreeDB;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.core.selection.SelectionManager;
import com.galdafen.requality.eclipse.Activator;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.PlatformUI;

/**
 * Delete command of the workbench. Each selected node goes to the delete handlers registered for
 * "org.eclipse.ui.edit.delete" that are suitable for it (Activator.getDeleteHandlers); a node no
 * handler takes is deleted as it is. Their warnings are shown in the confirmation, and the whole
 * deletion runs in one transaction.
 */
public class DeleteSelection extends AbstractHandler {

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		List<TreeNode> nodes = SelectionManager.getOne().getSelectedNodes();
		if (nodes == null || nodes.isEmpty())
			return null;
		// The work parent of the first selected node is selected once the deletion is done.
		deleteNodes(nodes, nodes.get(0).getWorkParent());
		return null;
	}

	@Override
	public boolean isEnabled() {
		List<TreeNode> nodes = SelectionManager.getOne().getSelectedNodes();
		if (nodes == null || nodes.isEmpty())
			return false;
		for (TreeNode node : nodes) {
			// One disposed or undeletable node disables the command for the whole selection.
			if (node.isDisposed() || !node.getTreeDB().getTreeLogic().canBeDeleted(node))
				return false;
		}
		return true;
	}

	/**
	 * Deletes the nodes after the user confirms. Returns false when nothing was deleted.
	 */
	public static boolean deleteNodes(List<TreeNode> nodes) throws ExecutionException {
		return deleteNodes(nodes, null);
	}

	/**
	 * As {@link #deleteNodes(List)}; parent, when given, becomes the selection before the deletion
	 * is committed, so the views select it before they drop the deleted nodes.
	 */
	public static boolean deleteNodes(List<TreeNode> nodes, TreeNode parent) throws ExecutionException {
		if (nodes == null || nodes.isEmpty())
			return false;
		Map<IDeleteHandler, List<TreeNode>> byHandler = new LinkedHashMap<IDeleteHandler, List<TreeNode>>();
		List<TreeNode> plain = new ArrayList<TreeNode>();
		for (TreeNode node : nodes) {
			// A node goes to every suitable handler, not just the first; the LinkedHashMap keeps
			// handlers in the order they were first met, for warnings and processing alike.
			boolean taken = false;
			for (IDeleteHandler h : Activator.getDefault().getDeleteHandlers().values()) {
				if (h.isSuitableFor(node)) {
					if (!byHandler.containsKey(h))
						byHandler.put(h, new ArrayList<TreeNode>());
					byHandler.get(h).add(node);
					taken = true;
				}
			}
			if (!taken)
				plain.add(node);
		}

		// The LinkedHashSet drops a warning given by several handlers while keeping the first-seen
		// order.
		Set<String> warnings = new LinkedHashSet<String>();
		for (Map.Entry<IDeleteHandler, List<TreeNode>> e : byHandler.entrySet()) {
			String[] w = e.getKey().getWarnings(e.getValue());
			if (w != null) {
				for (String s : w)
					warnings.add(s);
			}
		}

		String label = null;
		// A handler's title override is asked for only when that handler alone takes every node;
		// otherwise, or when it returns null, the label is built from the node types.
		if (byHandler.size() == 1 && plain.isEmpty()) {
			Map.Entry<IDeleteHandler, List<TreeNode>> e = byHandler.entrySet().iterator().next();
			label = e.getKey().titleOverride(e.getValue());
		}
		if (label == null) {
			// Example: two Requirement nodes give the multi type label, a Requirement with a
			// Document gives "Elements", and a single node keeps its own type label.
			label = nodes.get(0).getTypeLabel();
			for (TreeNode node : nodes) {
				if (!node.getType().equals(nodes.get(0).getType())) {
					label = "Element";
					break;
				}
			}
			if (nodes.size() > 1)
				label = label.equals("Element") ? "Elements" : nodes.get(0).getMultiTypeLabel();
		}
		String title = "Delete " + label;
		String message = nodes.size() == 1
				? "Delete '" + nodes.get(0).getUserVisibleName(true) + "'?"
				: "Delete " + nodes.size() + " selected " + label + "?";
		for (String w : warnings)
			message += "\n" + w;
		if (!MessageDialog.openConfirm(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), title, message))
			return false;

		TreeDB db = nodes.get(0).getTreeDB();
		// False means the transaction could not start; nothing has changed yet, so no rollback is
		// needed.
		if (!db.startTransaction(title, true)) {
			MessageDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), title,
					"Some actions are already being performed");
			return false;
		}
		// Handlers add the UUIDs they delete, and the plain loop adds each deleted subtree.
		List<UUID> processed = new ArrayList<UUID>();
		boolean multi = nodes.size() > 1;
		try {
			for (Map.Entry<IDeleteHandler, List<TreeNode>> e : byHandler.entrySet()) {
				e.getKey().process(e.getValue(), processed, multi);
			}
			for (TreeNode node : plain) {
				// Example: when a selected node and its selected child are both plain, deleting
				// the parent first records the child, so the child is skipped here.
				if (processed.contains(node.getUUId()) || node.isDisposed()
						|| !node.getTreeDB().getTreeLogic().canBeDeleted(node))
					continue;
				List<UUID> toprocess = new ArrayList<UUID>();
				// The UUIDs are gathered by walking the subtree from node before node.delete()
				// runs.
				collect(node, toprocess);
				node.delete();
				processed.addAll(toprocess);
			}
		} catch (Exception e) {
			// The partial deletion is undone before the failure is reported as an
			// ExecutionException headed by the dialog title.
			db.rollback();
			throw new ExecutionException(title + ": " + e.getMessage(), e);
		}
		// The selection moves before the commit; a parent disposed by this deletion is not
		// selected.
		if (parent != null && !parent.isDisposed())
			SelectionManager.getOne().setActiveNode(parent, parent.getType(), EventSource.GENERAL);
		db.commit();
		return true;
	}

	/**
	 * The node and all its work descendants, parent before children.
	 */
	private static void collect(TreeNode node, List<UUID> processed) {
		// getNode can return null for a child UUID, and that branch is then skipped.
		if (node == null)
			return;
		processed.add(node.getUUId());
		for (UUID uid : node.getWorkChildrenUUIDs()) {
			collect(node.getTreeDB().getNode(uid), processed);
		}
	}
}
