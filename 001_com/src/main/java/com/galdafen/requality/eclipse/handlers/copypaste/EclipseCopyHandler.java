/*
 * Reads the global selection from SelectionManager and hands it to a new core CopyHandler, both to
 * run the command and to decide whether it is enabled; no state is kept between calls.
 */
package com.galdafen.requality.eclipse.handlers.copypaste;

import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.core.operations.CopyHandler;
import com.galdafen.requality.core.selection.SelectionManager;

import java.util.List;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;

/**
 * Copy command of the workbench: puts the selected nodes on the shared copy/paste buffer.
 */
public class EclipseCopyHandler extends AbstractHandler {

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		List<TreeNode> nodes = SelectionManager.getOne().getSelectedNodes();
		// A null or empty selection ends the command with null before CopyHandler is reached.
		if (nodes == null || nodes.isEmpty())
			return null;
		return new CopyHandler().execute(nodes);
	}

	@Override
	public boolean isEnabled() {
		return new CopyHandler().isEnabled(SelectionManager.getOne().getSelectedNodes());
	}
}
