/*
 * Opens each node selected in the navigator in the editor with the ReqMarker id, wrapping it in a
 * NodeEditorInput. A failure to open one editor is printed and the loop goes on with the next
 * node. getEditorId reports the same id to OpenEditorHandler.
 */
package com.galdafen.requality.eclipse.handlers.document;

import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.eclipse.editors.NodeEditorInput;
import com.galdafen.requality.eclipse.handlers.OpenEditorHandler;
import com.galdafen.requality.eclipse.ui.cnf.RequalityCNF;

import java.util.List;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;

public class OpenDocumentHandler extends OpenEditorHandler{
	@Override
	public Object openOperation(ExecutionEvent event) throws ExecutionException {
		List<TreeNode> nodes = RequalityCNF.getSelectedNodes();
		for (TreeNode node: nodes){
			NodeEditorInput input = new NodeEditorInput(node);
			try {
				// The final false opens the editor without activating it.
				IDE.openEditor(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage(), input, "com.galdafen.requality.editors.browser.ReqMarker", false);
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
