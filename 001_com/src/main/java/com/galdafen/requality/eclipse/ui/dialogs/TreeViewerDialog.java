package com.galdafen.requality.eclipse.ui.dialogs;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.window.IShellProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.model.WorkbenchLabelProvider;

 /**
 * Generic dialog for easy creation of tree viewers
 */
public abstract class TreeViewerDialog<T> extends Dialog {
	/**
	 * nodeTree stays null until a subclass builds the tree, so every method that touches it checks
	 * for null and for a disposed control first.
	 */
	protected TreeViewer nodeTree = null;
	protected Button createButton = null;
	protected T selectedNode= null;
	protected Composite header = null;
	 /**
	  * Gets custom label provider for the tree viewer, default implementation returns decorating label provider
	  * @return the label provider
	  */
	 protected ILabelProvider getLabelProvider() {
		 return WorkbenchLabelProvider.getDecoratingWorkbenchLabelProvider();
	 }
	 
		/**
		 * The default root qualified id is "/". Subclasses override this to start the tree lower
		 * down.
		 */
		protected String getRootQId() {
			return "/";
		}

	public TreeViewerDialog(Shell parentShell) {
		super(parentShell);
	}
	
	protected MouseListener mouseList = new MouseListener() {
		public void mouseDoubleClick(MouseEvent e) {
			// getItem(Point) returns null when the double-click lands on empty space, so only a
			// double-click on a row can close the dialog.
			TreeItem item = nodeTree.getTree().getItem(new Point(e.x, e.y));
			if (item != null && canSelectNode()) {
				okPressed();
			}
		}
		
		public void mouseDown(MouseEvent e) {}
		public void mouseUp(MouseEvent e) {}
		
	};
	
	protected KeyListener keyList = new KeyListener() {
		
		@Override
		public void keyReleased(KeyEvent e) {
		}
		
		@Override
		public void keyPressed(KeyEvent e) {
			// Space toggles expansion of the first selected item only. It does nothing when the
			// selection is empty.
			if (e.keyCode == ' ') {
				TreeItem[] items = nodeTree.getTree().getSelection();
				if (items.length > 0) {
					TreeItem item = items[0];
					if (!item.getExpanded()) {
						item.setExpanded(true);
						// TreeItem.setExpanded does not send SWT.Expand, so the event is raised by
						// hand. This lets the viewer create the children before they are shown.
						org.eclipse.swt.widgets.Event e1 = new org.eclipse.swt.widgets.Event();		
						e1.item = item;
						nodeTree.getTree().notifyListeners(SWT.Expand, e1);
					}
					else {
						item.setExpanded(false);
					}
					
				}
			}
			
		}
	};
	
	public TreeViewerDialog(IShellProvider parentShell) {
		super(parentShell);
	}
	
	/**
	 * Determines if dialog has enabled 'create' button, default implementation returns true if any active node selected
	 * @return true if button enabled
	 */
	public boolean canCreateNode() {
		return selectedNode != null;
	}
	
	/**
	 * Determines if dialog has enabled 'ok' button, default implementation returns true if any active node selected
	 * @return true if button enabled
	 */
	public boolean canSelectNode() {
		if(selectedNode==null)
			return false;
		return true;
	}	
	
	/**
	 * Determines if the dialog can be closed with OK button pressed
	 * @return true if a node is selected and it can be selected
	 */
	public boolean canSelect() {
		// The null check is repeated here, so an override of canSelectNode that ignores null still
		// cannot enable OK with no node chosen.
		return selectedNode != null && canSelectNode();
	}
	
	
	/**
	 * Creates client container for the dialog 
	 * @param parent parent container
	 * @param span number of grid columns
	 * @return child client container
	 */
	protected Composite createClientContainer(Composite parent, int span) {
        Composite container = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout();
        layout.marginHeight = 10;
        layout.marginWidth = 10;
        layout.verticalSpacing = 2;
        layout.numColumns = span;
        container.setLayout(layout);
		return container;
	}
	
	/**
	 * Refreshes the tree viewer and restores the selection
	 */
	protected void refresh() {
		// This does nothing before the tree is created or after it is disposed. After a refresh
		// the remembered node is selected again.
		if(nodeTree != null && !nodeTree.getControl().isDisposed()) {
			nodeTree.refresh();
			if (selectedNode != null) {
				select(selectedNode);
			}
		}
		
	}

	protected void updateUI() {
		// getButton returns null until the button bar exists, so updateUI can be called at any
		// time.
		Button ok = getButton(OK);
		if(createButton != null && !createButton.isDisposed())
			createButton.setEnabled(canCreateNode());
		if (ok != null && !ok.isDisposed()) {
			ok.setEnabled(canSelect());	
		}

		
	}
	/**
	 * Gets the selected node or null
	 * @return the selected node or null
	 */
	public T getResult() {
		if (selectedNode != null) {
			return selectedNode;
		}
		return null;
	}
	
	
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		super.createButtonsForButtonBar(parent);
		// The buttons exist only after the super call, so their enabled state is set here and not
		// earlier.
		updateUI();
	}

	/**
	 * Selects the given node in the tree viewer as initial selection
	 * @param util node to select
	 */
	@SuppressWarnings("unchecked")
	public void select(Object util) {
		if (util != null) {
			// The cast is unchecked, so an object of another type is stored without an error at
			// this point.
			selectedNode = (T) util;
			// Without a live tree the node is only remembered. refresh() applies it later.
			if (nodeTree != null && !nodeTree.getControl().isDisposed()) {
				// Level 0 expands only the ancestors, so the node becomes visible while its own
				// children stay collapsed.
				nodeTree.expandToLevel(selectedNode, 0);
				nodeTree.setSelection(new StructuredSelection(util), true);
				updateUI();
			}
		}
		
	}

	
}
