/*
 * Deletes the selected tree node with no confirmation and no type check; an open ReportViewer on
 * that node then closes through its delete listener.
 */
package com.galdafen.requality.eclipse.handlers.report;

import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.eclipse.ui.cnf.RequalityCNF;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;

public class RemoveReportDataHandler extends AbstractHandler {

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		TreeNode node = RequalityCNF.getSelectedNode();
        node.delete();
		return null;
	}
}
