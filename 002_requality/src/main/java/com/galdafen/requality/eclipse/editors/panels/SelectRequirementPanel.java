package com.galdafen.requality.eclipse.editors.panels;

import com.galdafen.requality.core.TreeDB;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.eclipse.dialogs.SelectNodeDialog;
import com.galdafen.requality.eclipse.dialogs.SelectReqDialog;
import com.galdafen.requality.nodetypes.Requirement;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;

/**
 * A read-only text with a Browse button for choosing a requirement of the panel's tree; the text
 * shows the chosen requirement's id. Only a choice made in the dialog fires SWT.Modify on the
 * panel, setRequirement does not.
 */
public class SelectRequirementPanel extends AbstractPanel {

	private static final String BTN_REQ = "Browse...";

	private Text reqText;

	private Button reqBut;

	private TreeDB db;

	private Requirement initialReq;

	private Requirement curReq;

	private boolean canSelectRoot = false;

	public SelectRequirementPanel(Composite parent, int style, TreeDB db) {
		super(parent, style);
		this.db = db;

		setLayout(new GridLayout(2, false));
		setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		reqText = new Text(this, SWT.BORDER);
		reqText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// Not editable: the id changes only through Browse or setRequirement.
		reqText.setEditable(false);

		reqBut = new Button(this, SWT.NONE);
		reqBut.setText(BTN_REQ);

		// Called last, once reqBut exists, because the hook adds a listener to it.
		initModifyListener();
	}

	/**
	 * The Browse button opens the requirement dialog over the current tree; a chosen requirement
	 * becomes the selection and is reported through modifyListener.
	 */
	@Override
	protected void initModifyListener() {
		reqBut.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				// db and canSelectRoot are read at click time, so setTreeDB and setCanSelectRoot
				// take effect on the next Browse.
				SelectNodeDialog dialog = new SelectReqDialog(getShell(), db);
				dialog.setCanSelectRoot(canSelectRoot);
				if (dialog.open() == Dialog.OK) {
					TreeNode selected = dialog.getResult();
					// A cancel, or a result that is not a Requirement, leaves the selection and
					// the text unchanged and fires nothing.
					if (selected instanceof Requirement) {
						curReq = (Requirement) selected;
						reqText.setText(curReq.getId());
						// Passing the button's event on makes the panel fire SWT.Modify.
						modifyListener.handleEvent(event);
					}
				}
			}
		});
	}

	/**
	 * Sets both the baseline and the current requirement, so isChanged is false afterwards.
	 */
	public void setRequirement(Requirement req) {
		this.initialReq = req;
		this.curReq = req;
		// The fields are set even when the text widget is already disposed.
		if (!reqText.isDisposed())
			reqText.setText(req.getId());
	}

	public Requirement getSelectedRequirement() {
		return curReq;
	}

	public void setTreeDB(TreeDB db) {
		this.db = db;
	}

	public void setCanSelectRoot(boolean canSelectRoot) {
		this.canSelectRoot = canSelectRoot;
	}

	@Override
	public boolean isChanged() {
		// With no baseline, any chosen requirement counts as a change.
		if (initialReq == null)
			return curReq != null;
		return !initialReq.equals(curReq);
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// The children are set too, so their own enabled state follows the panel's.
		reqText.setEnabled(enabled);
		reqBut.setEnabled(enabled);
	}
}
