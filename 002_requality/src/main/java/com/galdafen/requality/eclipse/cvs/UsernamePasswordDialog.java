/*
 * JFace dialog that asks for a user name and a masked password in a two-column grid, with both
 * fields pre-filled from the stored values. The text widgets are read into plain fields only when
 * OK is pressed, so getUser and getPassword still answer after open returns and the widgets are
 * gone. After Cancel the getters keep the previous values, which start as empty strings.
 */
package com.galdafen.requality.eclipse.cvs;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Asks for the user name and password of a repository; the values stay readable after OK.
 */
public class UsernamePasswordDialog extends Dialog {
    private Text userText;
    private Text passwordText;
    /**
     * Empty strings rather than null, because SWT's Text.setText rejects null in createDialogArea.
     */
    private String user = "";
    private String password = "";

    public UsernamePasswordDialog(Shell parentShell) {
        super(parentShell);
    }

    @Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        shell.setText("Repository login");
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite container = (Composite) super.createDialogArea(parent);
        // Two columns put each label to the left of its field.
        container.setLayout(new GridLayout(2, false));

        new Label(container, SWT.NONE).setText("User name:");
        userText = new Text(container, SWT.BORDER);
        userText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        userText.setText(user);

        new Label(container, SWT.NONE).setText("Password:");
        // SWT.PASSWORD hides the typed characters.
        passwordText = new Text(container, SWT.BORDER | SWT.PASSWORD);
        passwordText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        passwordText.setText(password);
        return container;
    }

    @Override
    protected void okPressed() {
        // The texts are read before super.okPressed, because that call closes the dialog and
        // disposes the widgets.
        user = userText.getText();
        password = passwordText.getText();
        super.okPressed();
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }
}
