/*
 * Applies a per-node operation to every selected node that passes a filter, inside one TreeDB
 * transaction when a transaction name is given. isEnabled uses a second, list-level filter to
 * decide whether any selected node qualifies. run opens the transaction, walks the selection, and
 * either commits at the end or rolls back and stops at the first node whose operation returns
 * false or throws.
 */
package com.galdafen.requality.eclipse.views.actions;

import com.galdafen.requality.core.ITreeNodeFilter;
import com.galdafen.requality.core.ITreeNodesFilter;
import com.galdafen.requality.core.TreeDB;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.core.selection.SelectionManager;
import com.galdafen.requality.eclipse.views.actions.CNFAction;

import java.util.List;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.PlatformUI;

public class NodeProcessingAction extends CNFAction{
	private ITreeNodeFilter filter;
	private ITreeNodesFilter enfilter;
	private ITreeNodeFilter actions;
	private String transactionName;
	public NodeProcessingAction(String name, String transactionName,ITreeNodeFilter filter, ITreeNodeFilter actions) {
		this(name,transactionName,filter,null,actions);
	}
	/**
	 * This form uses the display name as the transaction name as well.
	 */
	public NodeProcessingAction(String name, ITreeNodeFilter filter,ITreeNodesFilter enfilter, ITreeNodeFilter actions) {
		this(name ,name,filter,enfilter,actions);
	}
	public NodeProcessingAction(String name, String transactionName, ITreeNodeFilter filter,ITreeNodesFilter enfilter, ITreeNodeFilter actions) {
		this.enfilter=enfilter;
		this.filter=filter;
		this.actions=actions;
		this.transactionName=transactionName;
		setText(name);
	}
	
	public void run() {
		TreeDB db=getTreeDB();
		if(db==null) return;
		List<TreeNode>nodes=SelectionManager.getOne().getSelectedNodes();
		// A null transaction name skips all transaction handling; otherwise a refused start shows
		// an error and nothing runs.
		if(transactionName!=null && !db.startTransaction(transactionName, true)) {
			MessageDialog.openError(PlatformUI.getWorkbench().getDisplay().getActiveShell(),
					"Processing Error", "Some actions are already being performed");
			return;
		}	
		for(final TreeNode node: nodes) {
			try {
				// Nodes rejected by the filter are skipped; an exception from the filter itself
				// lands in the outer catch, which reports it and moves on to the next node.
				if(!filter.select(node)) continue;
				try {
					// Returning false aborts the whole run: changes made for earlier nodes are
					// rolled back too, and no commit follows.
					if(!actions.select(node)) {
						if(transactionName!=null)
							db.rollback();
						return;
					}
				}catch(final Exception e) {
					if(transactionName!=null)
						db.rollback();
					// The error dialog is posted asynchronously to the UI thread after the
					// rollback, and the method returns without committing.
					PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
						
						@Override
						public void run() {
							MessageDialog.openError(PlatformUI.getWorkbench().getDisplay().getActiveShell(),
									"Processing Error", 
									e.getClass().getName()+": "+e.getMessage());
							e.printStackTrace();
						}
					});
					return;
				}
			} catch(final Exception e) {
				PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
					
					@Override
					public void run() {
						MessageDialog.openError(PlatformUI.getWorkbench().getDisplay().getActiveShell(),
								"Processing Error", 
								e.getClass().getName()+": "+e.getMessage());
						e.printStackTrace();
					}
				});
			}
		}
		// Reached only when no operation aborted, so all changes from the loop are committed
		// together.
		if(transactionName!=null)
			db.commit();
		
	}
	
	
	private TreeDB getTreeDB() {
		List<TreeNode>nodes=SelectionManager.getOne().getSelectedNodes();
		if(nodes!=null && !nodes.isEmpty())
			return nodes.get(0).getTreeDB();
		return null;
	}

	
	@Override
	public boolean isEnabled() {
		List<TreeNode>nodes=SelectionManager.getOne().getSelectedNodes();
		if(nodes==null || nodes.size()<1) return false;
		// With no list filter, any non-empty selection enables the action; otherwise at least one
		// selected node must pass it.
		return enfilter==null?true:enfilter.select(nodes).size()>0;
	}

}
