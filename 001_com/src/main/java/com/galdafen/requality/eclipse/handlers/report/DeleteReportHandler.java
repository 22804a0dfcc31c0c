/*
 * Handles deletion of report nodes. It claims ReportData and ReportSettings nodes and deletes each
 * eligible selected node once. Every node of the deleted subtree is recorded in the shared
 * processed list, so later entries of the same batch skip those nodes. The command's execute does
 * nothing; the work happens in process.
 */
package com.galdafen.requality.eclipse.handlers.report;

import com.galdafen.requality.core.IDeleteHandler;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.nodetypes.ReportData;
import com.galdafen.requality.nodetypes.ReportSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;

public class DeleteReportHandler extends AbstractHandler implements IDeleteHandler {

	@Override

	public Object execute(ExecutionEvent event) throws ExecutionException {
		return null;
	}

	@Override
	public boolean isSuitableFor(TreeNode tn) {
		if (!"ReportData".equals(tn.getType()) && !"ReportSettings".equals(tn.getType())) {
			return false;
		}
		return true;
	}

	/**
	 * Depth-first walk that adds this node and then every work descendant to the list.
	 */
	public void recUpdateProcessed(TreeNode node, List<UUID> processed) {
		processed.add(node.getUUId());
		for (UUID uid : node.getWorkChildrenUUIDs()) {
			TreeNode child = node.getTreeDB().getNode(uid);
			recUpdateProcessed(child, processed);
		}
	}

	@Override
	public void process(List<TreeNode> nodes, List<UUID> processed, boolean multi) throws ExecutionException {
		for (TreeNode node : nodes) {
			if (processed.contains(node.getUUId())) {
				continue;
			}
			if (!node.getTreeDB().getTreeLogic().canBeDeleted(node)) {
				continue;
			}
			if (!(node instanceof ReportData) && !(node instanceof ReportSettings)) {
				continue;
			}
			// Subtree ids are gathered before delete() and merged into processed afterwards, so
			// the duplicate check above also skips descendants removed with this node.
			List<UUID> toprocess = new ArrayList<>();
			recUpdateProcessed(node, toprocess);
			node.delete();
			processed.addAll(toprocess);
		}
	}

	@Override
	public String[] getWarnings(List<TreeNode> nodes) {
		return null;
	}

	@Override
	public String titleOverride(List<TreeNode> nodes) {
		// Returns null as soon as a node is neither report type, or once both kinds have been
		// seen. A uniform list gets the first node's singular label for one node, its plural label
		// for several, and null when empty.
		boolean sawReportData = false;
		boolean sawReportSettings = false;
		for (TreeNode node : nodes) {
			sawReportData = sawReportData || "ReportData".equals(node.getType());
			sawReportSettings = sawReportSettings || "ReportSettings".equals(node.getType());
			if (!sawReportData && !sawReportSettings) {
				return null;
			}
			if (sawReportData && sawReportSettings) {
				return null;
			}
		}
		return nodes.size() > 0 ? nodes.size() != 1 ? nodes.get(0).getMultiTypeLabel() : nodes.get(0).getTypeLabel() : null;
	}

}
