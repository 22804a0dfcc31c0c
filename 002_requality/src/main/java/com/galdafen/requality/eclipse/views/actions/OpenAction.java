/*
 * Action that opens the selected tree node by running the workbench command
 * "com.galdafen.requality.commands.OpenNode" through the active part's handler service. It is
 * disabled with no selection, and also when browser type is 0 and the NOT_OPEN_EDITORS preference
 * is set.
 */
package com.galdafen.requality.eclipse.views.actions;

import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.eclipse.Activator;
import com.galdafen.requality.eclipse.RequalityPlugin;
import com.galdafen.requality.eclipse.ui.cnf.RequalityCNF;
import com.galdafen.requality.eclipse.views.RequalityPreferences;

import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;

public class OpenAction extends Action {
	
	public boolean isEnabled(){
		List<TreeNode> nodes = RequalityCNF.getSelectedNodes();
		// Only a null selection disables the action here; an empty list still passes.
		if (nodes == null) {
			return false;
		}
		// no browser engine is in use
		if(RequalityPlugin.getBrowserType()==0 &&
				Activator.getDefault().getPreferenceStore().getBoolean(RequalityPreferences.NOT_OPEN_EDITORS)) 
				return false;
		
		return true;
	}
	
	public void run() {
		try {
			runAction();
		} catch (PartInitException e) {
			e.printStackTrace();
		}
	}
	
	private void runAction() throws PartInitException {
		// Rechecks enablement, since run can be called without the menu having checked isEnabled.
		if(!isEnabled()) return;
		
		IHandlerService handlerService = (IHandlerService) 
		PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActivePart().getSite().getService(IHandlerService.class);
		try {
			// Failures of the command are only printed to the error stream, not shown to the user.
			handlerService.executeCommand("com.galdafen.requality.commands.OpenNode", null);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
