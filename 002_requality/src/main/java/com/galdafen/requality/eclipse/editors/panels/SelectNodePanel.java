/*
 * Lets the user pick a node from a TreeDB. A read-only text field shows the chosen node's id, and
 * a browse button opens a selection dialog. The dialog is either the one passed in or, on first
 * use, a SelectReqDialog created over the database, and it is reused on later clicks. A confirmed
 * non-null choice becomes curRoot and fires SWT.Modify on the panel itself. isChanged compares
 * curRoot with the node given to setNode, so setNode must be called before isChanged.
 */
package com.galdafen.requality.eclipse.editors.panels;

import com.galdafen.requality.core.TreeDB;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.eclipse.dialogs.SelectNodeDialog;
import com.galdafen.requality.eclipse.dialogs.SelectReqDialog;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Text;

public class SelectNodePanel extends AbstractPanel {

	/**
	 * Text shown before any node has been set or chosen.
	 */
	public static final String ROOT_STRING = "/";

	private static final String BTN_REQ = "Browse...";

	private Text rootText = null;

	private Button rootBut;

	private SelectNodeDialog selecNodeDialog;

	private final TreeDB db;

	private TreeNode importRoot;

	private TreeNode curRoot;

	private boolean readOnly = false;

	private boolean canSelectRoot = false;

	/**
	 * Sets both the baseline and the current node, so isChanged returns false until a new choice
	 * is made.
	 */
	public void setNode(TreeNode req) {
		this.importRoot = req;
		this.curRoot = req;
		if (rootText != null && !rootText.isDisposed()) {
			rootText.setText(req.getId());
		}
	}

	public SelectNodePanel(Composite parent, int style, TreeDB db) {
		this(parent, style, db, null);
	}

	public SelectNodePanel(Composite parent, int style, TreeDB db, SelectNodeDialog selecNodeDialog) {

		super(parent, style);

		this.selecNodeDialog = selecNodeDialog;
		setLayout(new GridLayout(2, false));

		this.db = db;

		setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		rootText = new Text(this, SWT.BORDER);
		GridData gdata = new GridData(GridData.FILL_HORIZONTAL);
		gdata.grabExcessHorizontalSpace = true;
		rootText.setLayoutData(gdata);
		rootText.setEditable(false);
		rootText.setText(ROOT_STRING);

		rootBut = new Button(this, SWT.NONE);
		rootBut.setText(BTN_REQ);

		SelectionListener rootList = new SelectionListener() {

			public void widgetDefaultSelected(SelectionEvent e) {
			}

			public void widgetSelected(SelectionEvent e) {

				// The default dialog is created lazily on the first click and kept for later
				// clicks.
				if (SelectNodePanel.this.selecNodeDialog == null) {
					SelectNodePanel.this.selecNodeDialog = new SelectReqDialog(
							getShell(), SelectNodePanel.this.db);
				}
				// Applied before every open, so a later setCanSelectRoot call takes effect on the
				// next click.
				SelectNodePanel.this.selecNodeDialog.setCanSelectRoot(canSelectRoot);
				if (SelectNodePanel.this.selecNodeDialog.open() == SelectReqDialog.OK) {

					TreeNode selected = SelectNodePanel.this.selecNodeDialog.getResult();
					if (selected != null) {
						// The text change reaches modifyListener. The separate Modify event below
						// notifies listeners registered on the panel itself.
						rootText.setText(selected.getId());
						curRoot = selected;
						notifyListeners(SWT.Modify, new Event());
					}
				}
			}
		};
		rootBut.addSelectionListener(rootList);

		initModifyListener();
	}

	@Override
	protected void initModifyListener() {
		rootText.addListener(SWT.Modify, super.modifyListener);
	}

	@Override
	public boolean isChanged() {
		// Uses TreeNode.equals. If setNode was never called, importRoot is null and this throws
		// NullPointerException.
		return !importRoot.equals(curRoot);
	}

	public TreeNode getSelectedNode() {
		return curRoot;
	}

	public void setCanSelectRoot(boolean canSelectRoot) {
		this.canSelectRoot = canSelectRoot;
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	/**
	 * In read-only mode the browse button is disabled as well, so no new node can be chosen.
	 */
	public void setReadOnly(boolean readOnly) {
		rootText.setEditable(!readOnly);
		rootBut.setEnabled(!readOnly);
		this.readOnly = readOnly;
	}

	/**
	 * Toggles the text field and button along with the panel.
	 */
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		rootText.setEnabled(enabled);
		rootBut.setEnabled(enabled);
	}
}
