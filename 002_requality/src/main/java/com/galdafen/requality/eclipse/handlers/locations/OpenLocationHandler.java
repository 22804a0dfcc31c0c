/*
 * Opens the first selected Location in the marker browser editor for the location's parent
 * document: if a marker editor for that document is already open it is retargeted to the location,
 * otherwise a new editor is opened on an input that carries the location as its data.
 */
package com.galdafen.requality.eclipse.handlers.locations;

import com.galdafen.requality.core.selection.SelectionManager;
import com.galdafen.requality.eclipse.RequalityPlugin;
import com.galdafen.requality.eclipse.editors.NodeEditorInput;
import com.galdafen.requality.eclipse.editors.browser.ReqMarker;
import com.galdafen.requality.nodetypes.Location;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;

public class OpenLocationHandler extends AbstractHandler {

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		// Assumes the first selected node is a Location; an empty selection or another node type
		// ends in an exception.
		Location loc = (Location) SelectionManager.getOne().getSelectedNodes().get(0);
		NodeEditorInput input = new NodeEditorInput(loc.getParent());
		input.setData(loc);
		try {
			IEditorReference eref = RequalityPlugin.findMarkEditorForDocument(loc.getParent().getQualifiedId());
			if (eref == null) {
				IDE.openEditor(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage(), input,
						"com.galdafen.requality.editors.browser.ReqMarker");
			} else {
				((ReqMarker) eref.getEditor(true)).setTargetLocation(loc, true);
			}
		} catch (PartInitException e) {
			e.printStackTrace();
		}
		return null;
	}
}
