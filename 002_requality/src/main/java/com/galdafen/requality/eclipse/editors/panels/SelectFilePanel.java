/*
 * Shows a path in a text field beside a browse button, which opens a directory dialog or a file
 * dialog depending on setSelectOnlyFolder. Picking a path in the dialog, typing, or calling
 * setPath updates curPath. isChanged compares curPath with the baseline taken from the constructor
 * or from the last setPath. Modify events on the text field are also forwarded to the inherited
 * modifyListener.
 */
package com.galdafen.requality.eclipse.editors.panels;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;

public class SelectFilePanel extends AbstractPanel {

	private static final String BTN_BROWSE = "Browse...";

	private Text pathText = null;

	private Button rootBut;

	/**
	 * Baseline path for isChanged; it is replaced only by setPath.
	 */
	private String initalPath;

	private String curPath;

	private boolean onlyFolder = false;

	/**
	 * Resets both the baseline and the current path, so isChanged is false until a new choice is
	 * made, and shows the path in the text field.
	 */
	public void setPath(String path) {
		curPath = path;
		initalPath = path;
		pathText.setText(path);
	}

	public SelectFilePanel(Composite parent, int style, String initalPath) {
		super(parent, style);

		this.initalPath = initalPath;
		this.curPath = initalPath;
		setLayout(new GridLayout(2, false));
		setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		pathText = new Text(this, SWT.BORDER);
		GridData gdata = new GridData(GridData.FILL_HORIZONTAL);
		gdata.grabExcessHorizontalSpace = true;
		pathText.setLayoutData(gdata);
		pathText.setText(initalPath);

		rootBut = new Button(this, SWT.NONE);
		rootBut.setText(BTN_BROWSE);

		SelectionListener rootList = new SelectionListener() {

			public void widgetDefaultSelected(SelectionEvent e) {
			}

			public void widgetSelected(SelectionEvent e) {

				String path;
				if (onlyFolder) {
					path = new DirectoryDialog(getShell())
							.open();
				} else {
					path = new FileDialog(getShell())
							.open();
				}
				// A null result means the dialog was cancelled, so the current path is kept.
				if (path != null) {
					curPath = path;
					// Setting the text also fires Modify, which updates curPath again through the
					// listener in initModifyListener.
					pathText.setText(path);

				}
			}

		};
		rootBut.addSelectionListener(rootList);

		initModifyListener();
	}

	@Override
	protected void initModifyListener() {
		// Registered before modifyListener. SWT notifies listeners in the order they were added,
		// so curPath is already current when the shared listener runs.
		pathText.addListener(SWT.Modify, new Listener() {
			public void handleEvent(Event e) {
				curPath = pathText.getText();
			}
		});
		pathText.addListener(SWT.Modify, modifyListener);
	}

	@Override
	public boolean isChanged() {
		// curPath is updated by the dialog, by typing in the text field or by setPath, while getSelectedPath reads the
		// text field. initalPath must be non-null.
		return !initalPath.equals(curPath);
	}

	/**
	 * Reads the text field, which matches curPath after every modification.
	 */
	public String getSelectedPath() {
		return pathText.getText();
	}

	public void setSelectOnlyFolder(boolean onlyFolder) {
		this.onlyFolder = onlyFolder;
	}

	/**
	 * Also toggles the child widgets so the field and button grey out together with the panel.
	 */
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		pathText.setEnabled(enabled);
		rootBut.setEnabled(enabled);
	}
}
