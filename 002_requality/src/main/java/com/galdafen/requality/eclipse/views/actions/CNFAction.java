/*
 * An abstract action that can also be registered as an action delegate. The delegate calls pass
 * through only when the given proxy action is itself a CNFAction: run(IAction) invokes that
 * action's no-argument run, and selectionChanged stores the selection in its protected field.
 * getSelectedNode does not read that stored field; it asks the workbench window for the current
 * selection each time.
 */
package com.galdafen.requality.eclipse.views.actions;

import com.galdafen.requality.core.TreeDB;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.eclipse.core.EclipseTracker;
import com.galdafen.requality.eclipse.core.ResourceStorage;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ITreeSelection;
import org.eclipse.ui.IActionDelegate;
import org.eclipse.ui.PlatformUI;

abstract public class CNFAction extends Action  implements IActionDelegate {

	protected ISelection selection;

	@Override
	public void run(IAction action) {
		// The call goes to the action passed in, which may be another instance than this one; any
		// other kind of action is ignored.
		if (action instanceof CNFAction) {
			CNFAction cnfAction = (CNFAction) action;
			cnfAction.run();
		}
	}

	public void selectionChanged(IAction action, ISelection selection) {
		if (action instanceof CNFAction) {
			CNFAction cnfa = (CNFAction) action;
			cnfa.setSelection(selection);
		}
	}

	private void setSelection(ISelection selection) {
		this.selection = selection;
	}
	
	/**
	 * Returns null unless the first element of a non-empty tree selection is a TreeNode, or an
	 * IFile whose project tree's ResourceStorage knows its UUID.
	 */
	public synchronized TreeNode getSelectedNode() {
		ISelection selection = PlatformUI.getWorkbench()
				.getActiveWorkbenchWindow().getSelectionService()
				.getSelection();
		if (!(selection instanceof ITreeSelection))
			return null;
		ITreeSelection selected = (ITreeSelection) selection;
		if (selected.isEmpty())
			return null;
		Object obj = selected.getFirstElement();
		if (obj instanceof TreeNode) {
			return (TreeNode) obj;
		} else if (obj instanceof IFile) {
			IFile file = (IFile) obj;
			TreeDB db = EclipseTracker.getTracker().getTree(file.getProject());
			ResourceStorage resourceStorage = (ResourceStorage) db.getStorage();
			// A file the storage has no UUID for is not a node, so null is returned rather than
			// looking up a null id.
			if (resourceStorage.getUUId(file) == null)
				return null;
			return db.getNode(resourceStorage.getUUId(file));
		}
		return null;
	}
}
