/*
 * Shows a warning icon beside the caller's message, with one button per choice. The id of the
 * pressed choice becomes the return code of open(), while Cancel and closing the window go through
 * the default handling of Dialog.
 */
package com.galdafen.requality.eclipse.ui.dialogs;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Asks what to do with the ENUMs derived from an ENUM definition that is removed or altered.
 * open() returns REMOVE, RETYPE, CHANGE_ID (only offered when asked for) or CANCEL.
 */
public class EnumRetypeDeleteDialog extends Dialog {

	/**
	 * The ids start above IDialogConstants.CLIENT_ID so they cannot clash with the standard JFace
	 * button ids.
	 */
	public static final int REMOVE = IDialogConstants.CLIENT_ID + 1;
	public static final int RETYPE = IDialogConstants.CLIENT_ID + 2;
	public static final int CHANGE_ID = IDialogConstants.CLIENT_ID + 3;

	private static final String TITLE = "ENUM definition change";

	private final String message;
	private final boolean changeId;

	public EnumRetypeDeleteDialog(Shell shell, String message) {
		this(shell, message, false);
	}

	/**
	 * changeId adds a 'Rename' choice that keeps the ENUMs and moves them to the altered id.
	 */
	public EnumRetypeDeleteDialog(Shell shell, String message, boolean changeId) {
		super(shell);
		this.message = message;
		this.changeId = changeId;
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText(TITLE);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		// Two columns: the icon keeps its size at the top left, and the wrapping text fills the
		// rest of the width.
		GridLayout layout = new GridLayout(2, false);
		layout.marginHeight = 10;
		layout.marginWidth = 10;
		container.setLayout(layout);
		Label image = new Label(container, SWT.NONE);
		image.setImage(Display.getCurrent().getSystemImage(SWT.ICON_WARNING));
		image.setLayoutData(new GridData(SWT.CENTER, SWT.BEGINNING, false, false));
		Label text = new Label(container, SWT.WRAP);
		text.setText(message);
		text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		return container;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// Rename is offered, as the first button, only when changeId is set; without it CHANGE_ID
		// is never returned.
		if (changeId)
			createButton(parent, CHANGE_ID, "Rename", false);
		createButton(parent, REMOVE, "Remove", false);
		createButton(parent, RETYPE, "Change type", false);
		// Cancel is the default button, so pressing Enter cancels instead of removing or retyping.
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, true);
	}

	@Override
	protected void buttonPressed(int buttonId) {
		// The three choice ids set the return code and close the dialog directly; any other id,
		// such as Cancel, goes to Dialog.buttonPressed, which ends the dialog with CANCEL.
		if (buttonId == REMOVE || buttonId == RETYPE || buttonId == CHANGE_ID) {
			setReturnCode(buttonId);
			close();
		} else
			super.buttonPressed(buttonId);
	}
}
