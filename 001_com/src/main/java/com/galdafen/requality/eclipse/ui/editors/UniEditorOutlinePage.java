/*
 * Shows one tree node and its descendants in the outline view, using the Requality content
 * provider with its static filter on, the Requality sorter and decorated workbench labels. The
 * node can be given before or after the control exists: setInput stores it and passes it to the
 * viewer once there is one, and createControl applies any stored node and expands the whole tree.
 * Undo and redo actions for the workbench undo context go into the page's action bars, and refresh
 * defers its work to the display thread.
 */
package com.galdafen.requality.eclipse.ui.editors;

import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.eclipse.ui.cnf.RequalitySorter;
import com.galdafen.requality.eclipse.views.RequalityContentProvider;

import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IWorkbenchPartSite;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.model.WorkbenchLabelProvider;
import org.eclipse.ui.operations.UndoRedoActionGroup;
import org.eclipse.ui.views.contentoutline.ContentOutlinePage;

public class UniEditorOutlinePage extends ContentOutlinePage{
	
	private TreeNode input;
	
	public void dispose(){
		super.dispose();
	}

	@Override
	public void createControl(Composite parent) {
		super.createControl(parent);
		getTreeViewer().setLabelProvider(WorkbenchLabelProvider.getDecoratingWorkbenchLabelProvider());
		getTreeViewer().setContentProvider(new RequalityContentProvider(true));
		getTreeViewer().setComparator(new RequalitySorter());
		// The node is wrapped in a one-element array; the content provider's Object[] branches
		// take its first element as the input node and return the array itself as the single
		// top-level item.
		if (input != null)
			getTreeViewer().setInput(new Object[]{input});
		getTreeViewer().expandAll();
		IWorkbenchPartSite site = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActivePart().getSite();
		IUndoContext undocxt = PlatformUI.getWorkbench().getOperationSupport().getUndoContext();
		new UndoRedoActionGroup(site, undocxt, true).fillActionBars(this.getSite().getActionBars());
	}
	public void setInput(TreeNode _input){
		this.input = _input;
		// Before createControl runs there is no viewer, so the node is only kept in the field and
		// applied later.
		if (getTreeViewer() != null){
			getTreeViewer().setInput(_input == null ? null : new Object[]{_input});
		}
	}
	
	public synchronized void refresh(final TreeNode tn){
		// The viewer refresh is posted to the display thread, so callers on any thread can use
		// this; by the time it runs the control may be gone, hence the disposal check.
		this.getSite().getShell().getDisplay().asyncExec(new Runnable(){
			public void run(){
				if (getControl() != null && !getControl().isDisposed())
					getTreeViewer().refresh(tn);
			}
		});
	}
	
	
}
