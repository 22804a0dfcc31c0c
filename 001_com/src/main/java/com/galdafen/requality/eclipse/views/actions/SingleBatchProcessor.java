/*
 * Base action for batch menu entries: it holds the target node, and on each click asks the
 * subclass for a fresh operation and runs it on that node, doing nothing when null comes back.
 */
package com.galdafen.requality.eclipse.views.actions;

import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.core.operations.mass.AbstractNodeOperation;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.widgets.Event;

public abstract class SingleBatchProcessor extends Action {

	private TreeNode node;
	/**
	 * Holds the operation created by the most recent click.
	 */
	private AbstractNodeOperation amo;

	public SingleBatchProcessor(TreeNode sel, String name) {
		super(name);
		this.node=sel;
	}

	public abstract AbstractNodeOperation initBatchProcessor(TreeNode node);
	

	@Override
	public void runWithEvent(Event event) {
		amo=initBatchProcessor(node);
		if(amo!=null)
			amo.execute(node);
	}

}
