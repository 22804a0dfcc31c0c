/*
 * Opens the selected node by executing the plugin's OpenNode command through the handler service
 * of the active workbench part.
 */
package com.galdafen.requality.eclipse.views.actions;

import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.core.selection.SelectionManager;
import com.galdafen.requality.eclipse.Activator;
import com.galdafen.requality.eclipse.RequalityPlugin;
import com.galdafen.requality.eclipse.views.RequalityPreferences;

import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;

public class OpenAction extends Action {
	@Override
	public boolean isEnabled() {
		List<TreeNode>nodes=SelectionManager.getOne().getSelectedNodes();
		if(nodes==null) return false;
		// Disabled when browser type 0 is in use and the NOT_OPEN_EDITORS preference is set; an
		// empty but non-null selection still counts as enabled.
		if(RequalityPlugin.getBrowserType()==0 &&
				Activator.getDefault().getPreferenceStore().getBoolean(RequalityPreferences.NOT_OPEN_EDITORS))
			return false;
		return true;
	}

	public OpenAction() {
	}

	@Override
	public void run() {
		try {
			runAction();
		} catch(PartInitException e) {
			e.printStackTrace();
		}
	}

	private void runAction() throws PartInitException {
		// Re-checks isEnabled so that run does nothing under the same conditions that disable the
		// action.
		if(!isEnabled()) return;

		IHandlerService handlerService = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActivePart().getSite()
				.getService(IHandlerService.class);
		try {
			// The command runs with no triggering event, and any exception it raises is only
			// printed.
			handlerService.executeCommand("com.galdafen.requality.commands.OpenNode",null);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

}
