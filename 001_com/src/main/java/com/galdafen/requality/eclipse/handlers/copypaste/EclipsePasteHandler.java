package com.galdafen.requality.eclipse.handlers.copypaste;

import com.galdafen.requality.core.selection.SelectionManager;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;

/**
 * Paste command of the workbench: pastes the copied nodes into the single selected node.
 */
public class EclipsePasteHandler extends AbstractHandler {

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		// A new PasteEclipseHandler per call, so refusals and confirmations appear as dialogs; the
		// selection is passed unchecked, null included.
		return new PasteEclipseHandler().execute(SelectionManager.getOne().getSelectedNodes());
	}

	@Override
	public boolean isEnabled() {
		return new PasteEclipseHandler().isEnabled(SelectionManager.getOne().getSelectedNodes());
	}
}
