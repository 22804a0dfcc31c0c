package com.galdafen.requality.eclipse.handlers;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;

/**
 * Base of the handlers of the "open node" command; each subclass opens the selection in its own
 * editor.
 */
public abstract class OpenEditorHandler extends AbstractHandler {

	/**
	 * The command only delegates, so each subclass decides how and where the selection is opened;
	 * its result is returned as is.
	 */
	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		return openOperation(event);
	}

	/**
	 * Opens the selected nodes.
	 */
	public abstract Object openOperation(ExecutionEvent event) throws ExecutionException;

	/**
	 * Id of the editor the nodes are opened in.
	 */
	public abstract String getEditorId();
}
