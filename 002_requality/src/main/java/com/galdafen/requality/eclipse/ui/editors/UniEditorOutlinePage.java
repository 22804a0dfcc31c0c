/*
 * Outline page that shows a `TreeNode` subtree, fully expanded, using workbench labels and the
 * Requality content provider and sorter. Undo and redo actions use the workbench undo context.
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

public class UniEditorOutlinePage extends ContentOutlinePage {

	/**
	 * Remembers a node given before the control exists, so `createControl` can apply it later.
	 */
	private TreeNode input;

	public UniEditorOutlinePage() {
		super();
	}

	@Override
	public void dispose() {
		super.dispose();
	}

	@Override
	public void createControl(Composite parent) {
		super.createControl(parent);
		getTreeViewer().setLabelProvider(WorkbenchLabelProvider.getDecoratingWorkbenchLabelProvider());
		getTreeViewer().setContentProvider(new RequalityContentProvider(true));
		getTreeViewer().setSorter(new RequalitySorter());
		// An early input is wrapped in a one-element array. A later `setInput` passes the node
		// itself.
		if (input != null)
			getTreeViewer().setInput(new Object[] { input });

		getTreeViewer().expandAll();

		// undo/redo support
		IWorkbenchPartSite site = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActivePart()
				.getSite();
		IUndoContext context = PlatformUI.getWorkbench().getOperationSupport().getUndoContext();
		UndoRedoActionGroup group = new UndoRedoActionGroup(site, context, true);
		group.fillActionBars(getSite().getActionBars());
	}

	/**
	 * Before the control is created `getTreeViewer` returns null, so the node is only stored.
	 */
	public void setInput(TreeNode node) {
		input = node;
		if (getTreeViewer() != null)
			getTreeViewer().setInput(node);
	}

	/**
	 * Runs on the display thread and waits for it. It skips the refresh when the control is
	 * missing or disposed.
	 */
	public void refresh(final TreeNode node) {
		getSite().getShell().getDisplay().syncExec(new Runnable() {
			public void run() {
				if (getControl() != null && !getControl().isDisposed()) {
					getTreeViewer().refresh(node);
				}
			}
		});
	}
}
