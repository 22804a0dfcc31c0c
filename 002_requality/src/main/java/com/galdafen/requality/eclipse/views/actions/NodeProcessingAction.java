/*
 * Menu action that applies a per-node action filter to the selected tree nodes, optionally inside
 * one named database transaction. run starts the transaction, uses filter to choose nodes and
 * actions to process each chosen node, and commits at the end. A false result or exception from
 * actions rolls back and stops the whole run, while isEnabled needs a selection and, when a set
 * filter is given, at least one node it selects.
 */
package com.galdafen.requality.eclipse.views.actions;

import com.galdafen.requality.core.ITreeNodeFilter;
import com.galdafen.requality.core.ITreeNodesFilter;
import com.galdafen.requality.core.TreeDB;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.eclipse.ui.cnf.CNFAction;
import com.galdafen.requality.eclipse.ui.cnf.RequalityCNF;
import com.galdafen.requality.nodetypes.Requirement;

import java.util.List;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.PlatformUI;

public class NodeProcessingAction  extends CNFAction {
	private ITreeNodeFilter filter;
	private ITreeNodesFilter enfilter;
	private ITreeNodeFilter actions;
	private String transactionName;

	/**
	 * transactionName may be null to run without a transaction; this form has no enablement
	 * filter.
	 */
	public NodeProcessingAction(String name, String transactionName, ITreeNodeFilter filter, ITreeNodeFilter actions) {
		this(name,transactionName,filter,null,actions);
	}

	/**
	 * Uses the display name as the transaction name too.
	 */
	public NodeProcessingAction(String name, ITreeNodeFilter filter, ITreeNodesFilter enfilter, ITreeNodeFilter actions) {
		this(name,name,filter,enfilter,actions);
	}

	public NodeProcessingAction(String name, String transactionName, ITreeNodeFilter filter, ITreeNodesFilter enfilter, ITreeNodeFilter actions) {
		this.enfilter = enfilter;
		this.filter = filter;
		this.actions = actions;
		this.transactionName = transactionName;
		setText(name);
	}

	public void run() {
		final TreeDB db = getTreeDB();
		if (db == null) {
			return;
		}

		List<TreeNode> nodes = RequalityCNF.getSelectedNodes();
		// When the database refuses a new transaction, an error is shown and no node is touched.
		if (transactionName != null && !db.startTransaction(transactionName,true)) {
			MessageDialog.openError(PlatformUI.getWorkbench().getDisplay().getActiveShell(),
					"Processing Error", "Some actions are already being performed");
			return;
		}
		for (final TreeNode node : nodes) {
			@SuppressWarnings("unused")
			Requirement rootReq = (Requirement)db.getNode(Requirement.getTypeRootQId());
			try {
				if (filter.select(node)) {
					try {
						// True lets the loop go on; false rolls back the transaction, undoing work
						// on earlier nodes as well, and stops.
						if (actions.select(node)) {
						} else {
							if (transactionName != null) {
								db.rollback();
							}
							return;
						}
					} catch (final Exception e) {
						if (transactionName != null) {
							db.rollback();
						}
						// The error dialog is queued on the UI thread with asyncExec, after the
						// rollback has already run.
						PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
							public void run() {
								PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
								MessageDialog.openError(PlatformUI.getWorkbench().getDisplay().getActiveShell(),
										"Processing Error", e.getClass().getName() + ": " + e.getMessage());
								e.printStackTrace();   
							}
						});
						
						return;
					}
				}
			} catch (final Exception e) {				
				PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
					public void run() {
						PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
						MessageDialog.openError(PlatformUI.getWorkbench().getDisplay().getActiveShell(),
								"Processing Error", e.getClass().getName() + ": " + e.getMessage());
						e.printStackTrace();
					}
				});
			}
		}
		// Commit is reached only when no node made actions return false or throw.
		if (transactionName != null) {
			db.commit();
		}
	}
	
	private TreeDB getTreeDB() {
		// The database is taken from the first selected node.
		List<TreeNode> nodes = RequalityCNF.getSelectedNodes();
		if (nodes != null) {
			TreeNode node = nodes.get(0);
			return node.getTreeDB();
		}
		return null;
	}

	public boolean isEnabled() {
		List<TreeNode> nodes = RequalityCNF.getSelectedNodes();
		if (nodes == null || nodes.size()<1) return false;
		if (enfilter != null) {
			// enfilter returns the subset of nodes it accepts; an empty result disables the
			// action.
			int selected = enfilter.select(nodes).size();
			return selected > 0;
		}
		return true; 
	}
}
