/*
 * Opens every selected node in the ReqMarker browser editor of the active workbench page, with one
 * editor input per node. When an editor fails to open, its stack trace is printed and the
 * remaining nodes are still opened.
 */
package com.galdafen.requality.eclipse.handlers.document;

import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.core.selection.SelectionManager;
import com.galdafen.requality.eclipse.editors.NodeEditorInput;
import com.galdafen.requality.eclipse.handlers.OpenEditorHandler;

import java.util.List;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;

public class OpenDocumentHandler extends OpenEditorHandler {

	@Override
	public Object openOperation(ExecutionEvent event) throws ExecutionException {
		List<TreeNode> nodes = SelectionManager.getOne().getSelectedNodes();
		for(TreeNode node:nodes){
			NodeEditorInput input = new NodeEditorInput(node);
			try {
				// The final false asks the IDE to open the editor without activating it.
				IDE.openEditor(PlatformUI.getWorkbench()
						.getActiveWorkbenchWindow().getActivePage(), input,
						"com.galdafen.requality.editors.browser.ReqMarker",false);
			} catch (PartInitException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	@Override
	public String getEditorId() {
		return "com.galdafen.requality.editors.browser.ReqMarker";
	}


}
