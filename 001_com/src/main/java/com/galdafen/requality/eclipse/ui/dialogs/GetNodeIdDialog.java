/*
 * Asks for a short element identifier. When a parent node is given, OK runs only if the cleaned
 * identifier is non-empty and not already used by one of the parent's children. The accepted value
 * is read afterwards through `getResult`, which returns an empty string unless OK succeeded.
 */
package com.galdafen.requality.eclipse.ui.dialogs;

import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.eclipse.editors.NodeIdVerifyListener;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;

public class GetNodeIdDialog extends Dialog {

    private static final String LBL_ID = "Input a short identifier of element:";
    private static final String MES_EXIST = "Element with same identifier already exists!";
    private static final String MES_EMPTY = "Identifier of the element can not be empty!";

    private TreeNode parentReq = null;

    private String id = "";
    private Text idEdit = null;
    /**
     * Accepted identifier; stays empty if the dialog is cancelled.
     */
    private String newId = "";
    private static int SINGLE_WIDTH = 267;

    private String title = "Identifier Editor";

    public GetNodeIdDialog(Shell shell, TreeNode node, String id) {
        super(shell);
        this.parentReq = node;
        // A null initial identifier leaves the field empty.
        if (id != null) this.id = id;
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        // create the top level composite for the dialog area
        Composite container = createClientContainer(parent, 1);
        Label commentLabel = new Label(container, SWT.NONE);
        commentLabel.setText(LBL_ID);
        commentLabel.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, true, true));
        idEdit = new Text(container, SWT.BORDER);
        idEdit.setLayoutData(new GridData(SINGLE_WIDTH, SWT.DEFAULT));
        // Restore the setting
        idEdit.setText(id.trim());
        idEdit.selectAll();
        idEdit.addVerifyListener(new NodeIdVerifyListener(parentReq));

        getShell().setText(title);

        Image img = PlatformUI.getWorkbench().getSharedImages().getImage("IMG_OBJ_ELEMENTS");
        getShell().setImage(img);

        return container;
    }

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

    @Override
    protected void okPressed() {
        if (parentReq != null) {
            // Surrounding spaces are trimmed and inner spaces become underscores, so " my id "
            // becomes "my_id". This local shadows the field until it is assigned below.
            String newId = idEdit.getText().trim().replace(" ", "_");
            if (newId.length() == 0) {
                MessageDialog.openInformation(getParentShell(), title, MES_EMPTY);
                idEdit.setFocus();
                return;
            } else if (parentReq.findWorkChild(newId) != null) {
                MessageDialog.openInformation(getParentShell(), title, MES_EXIST);
                idEdit.setFocus();
                return;
            }
            this.newId = newId;
        } else {
            // Without a parent node, the raw text is accepted as typed, with no trimming or
            // checks.
            newId = idEdit.getText();
        }
        super.okPressed();
    }

    public String getResult() {
        return newId;
    }

    /**
     * Can be called before or after the dialog opens; the live shell title changes only while the
     * shell exists and is not disposed.
     */
    public void setTitle(String title) {
        this.title = title;
        if (getShell() != null && !getShell().isDisposed()) getShell().setText(title);
    }
}
