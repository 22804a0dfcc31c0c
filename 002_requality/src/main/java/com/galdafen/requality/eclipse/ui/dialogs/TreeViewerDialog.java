/*
 * Abstract base for a dialog that shows a tree in `nodeTree` and remembers one chosen node of type
 * T in `selectedNode`. `select` stores a node, reveals and selects it in the tree, then calls
 * `updateUI`. `updateUI` turns the OK button and the optional create button on or off using
 * `canSelect` and `canCreateNode`. A double-click on an item acts as OK when `canSelectNode`
 * allows it, and the space key toggles expansion. The viewer and buttons start as null; `refresh`,
 * `updateUI` and `select` check for null and disposal before touching them.
 */
package com.galdafen.requality.eclipse.ui.dialogs;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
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
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.model.WorkbenchLabelProvider;

public abstract class TreeViewerDialog<T> extends Dialog {

	/**
	 * Null until assigned. The double-click and key listeners dereference it directly, while
	 * `refresh` and `select` check it first.
	 */
	protected TreeViewer nodeTree = null;
	protected Button createButton = null;
	/**
	 * The chosen node, and the value `getResult` returns. Only `select` changes it, and only to a
	 * non-null value, so a node cannot be deselected once chosen.
	 */
	protected T selectedNode = null;

	protected Composite header = null;

	/**
	 * Default root qualified id. Subclasses can override it.
	 */
	protected String getRootQId() {
		return "/";
	}

	public TreeViewerDialog(Shell parentShell) {
		super(parentShell);
	}

	/**
	 * Not attached here. Whoever attaches it gets double-click-to-confirm: a double-click on an
	 * item calls `okPressed` if `canSelectNode` allows.
	 */
	protected MouseListener mouseList = new MouseListener() {

		@Override
		public void mouseDoubleClick(MouseEvent e) {
			// `getItem` returns null when the point falls outside every item, so a double-click on
			// empty space does nothing.
			TreeItem item = nodeTree.getTree().getItem(new Point(e.x, e.y));
			if (item != null) {
				if (canSelectNode()) {
					okPressed();
				}
			}
		}

		@Override
		public void mouseDown(MouseEvent e) {
		}

		@Override
		public void mouseUp(MouseEvent e) {
		}
	};

	/**
	 * Not attached here either. It only handles `keyPressed`, and only for the space key.
	 */
	protected KeyListener keyList = new KeyListener() {

		@Override
		public void keyReleased(KeyEvent e) {
		}

		@Override
		public void keyPressed(KeyEvent e) {
			// space toggles expansion of the selected item
			if (e.keyCode == SWT.SPACE) {
				TreeItem[] items = nodeTree.getTree().getSelection();
				if (items.length > 0) {
					TreeItem item = items[0];
					if (!item.getExpanded()) {
						item.setExpanded(true);
						// `setExpanded` does not fire an SWT expand event, so one is sent by hand
						// with the item. Tree listeners, such as the viewer's creation of child
						// items, then react as if the user had expanded it. Collapsing sends no
						// event.
						Event event = new Event();
						event.item = item;
						nodeTree.getTree().notifyListeners(SWT.Expand, event);
					} else {
						item.setExpanded(false);
					}
				}

			}
		}
	};

	protected ILabelProvider getLabelProvider() {
		return WorkbenchLabelProvider.getDecoratingWorkbenchLabelProvider();
	}

	public TreeViewerDialog(IShellProvider parentShell) {
		super(parentShell);
	}

	public boolean canCreateNode() {
		if (selectedNode != null)
			return true;
		return false;
	}

	public boolean canSelectNode() {
		if (selectedNode == null)
			return false;
		return true;
	}

	/**
	 * `selectedNode` is null-checked here and again by the overridable `canSelectNode`. Enablement
	 * of the OK button follows this result.
	 */
	public boolean canSelect() {
		if (selectedNode != null && canSelectNode())
			return true;
		return false;
	}

	/**
	 * Builds a grid container with `span` columns, 10-pixel margins and 2-pixel vertical spacing
	 * between rows.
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
	 * After the viewer reloads, the remembered node is selected again, which expands its ancestors
	 * and reveals it.
	 */
	protected void refresh() {
		if (nodeTree != null)
			if (!nodeTree.getControl().isDisposed()) {
				nodeTree.refresh();
				if (selectedNode != null)
					this.select(selectedNode);
			}
	}

	/**
	 * `getButton` returns null before the button bar exists. This is why the method tolerates null
	 * and is called again from `createButtonsForButtonBar`.
	 */
	protected void updateUI() {
		Button ok = getButton(IDialogConstants.OK_ID);
		if (createButton != null)
			if (!createButton.isDisposed())
				createButton.setEnabled(canCreateNode());
		if (ok != null)
			if (!ok.isDisposed())
				ok.setEnabled(canSelect());
	}

	public T getResult() {
		if (selectedNode != null)
			return selectedNode;
		else
			return null;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// The buttons must exist first, or `updateUI` would find no OK button to set.
		super.createButtonsForButtonBar(parent);
		updateUI();
	}

	/**
	 * Unchecked cast: an object that is not a T is stored without any check here. A null argument
	 * is ignored and the previous selection stays.
	 */
	public void select(Object obj) {
		if (obj != null) {
			selectedNode = (T) obj;

			if (nodeTree != null)
				if (!nodeTree.getControl().isDisposed()) {
					// Level 0 expands only the node's ancestors so the node becomes visible. None
					// of its own children are opened.
					nodeTree.expandToLevel(selectedNode, 0);
					nodeTree.setSelection(new StructuredSelection(obj), true);
					updateUI();
				}
		}
	}

}
