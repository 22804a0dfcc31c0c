/*
 * Lets the user pick one attribute name from a given set, previews that attribute's values in the
 * tree database, and chooses a new name and type for it. Selecting a name fills the value list and
 * the new-name field and enables or disables OK through an error decoration on the name list.
 * Editing the new name checks it again. On OK, the choices are packed into a three-element array
 * of old name, new type and new name, which `getResult` returns.
 */
package com.galdafen.requality.eclipse.ui.dialogs;

import com.galdafen.requality.core.IAttributeFilter;
import com.galdafen.requality.core.TreeDB;
import com.galdafen.requality.core.attribute.Attribute;
import com.galdafen.requality.core.attribute.AttributeType;
import com.galdafen.requality.eclipse.views.properties.ProjectSettingsMainSection;

import java.util.Collections;
import java.util.Set;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.fieldassist.FieldDecoration;
import org.eclipse.jface.fieldassist.FieldDecorationRegistry;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;

public class MassAttributeRetype extends Dialog {

    static String TITLE = "Attribute type change dialog";
    static String LBL_ATTR_NAME = "Select a name of the attribute:";
    static String LBL_ATTR_VALUE = "Values of selected attributes:";
    static String LBL_DEF_NAME = "Select new attribute types:";
    static String LBL_CHNG_NAME = "Select new attribute name:";
    private static String MES_NOT_SEL = "Attribute name is not selected";
    private static String MES_WRONG_TYPE = "Attributes of selected name has no valid value";

    static int SINGLE_WIDTH = 267;

    private Combo type = null;
    /**
     * Error marker on the attribute list; both the list listener and the name-field listener show
     * or hide it.
     */
    ControlDecoration attrSelDecorator;
    private TreeDB db = null;
    private Set<String> attrNames = null;
    private Text newAttrName = null;
    private List attrList = null;
    private List attrValList = null;

    /**
     * Places the standard error-field icon at the top-left of the given control.
     */
    private ControlDecoration createDecorator(Control c) {
        ControlDecoration controlDecoration = new ControlDecoration(c, SWT.TOP | SWT.LEFT);
        FieldDecoration fieldDecoration = FieldDecorationRegistry.getDefault().getFieldDecoration(FieldDecorationRegistry.DEC_ERROR);
        controlDecoration.setImage(fieldDecoration.getImage());
        return controlDecoration;
    }

    /**
     * Accepts an attribute only if the project settings filter accepts it and its type is not
     * ENUM, ENUM_DEFINITION, LIST, RESOURCE or REFERENCE.
     */
    static public IAttributeFilter filter = new IAttributeFilter() {

        @Override
        public boolean filter(Attribute attribute) {
            if (!(ProjectSettingsMainSection.filter.filter(attribute))) return false;
            return !attribute.getType().equals(AttributeType.ENUM) && !attribute.getType().equals(
                    AttributeType.ENUM_DEFINITION) && !attribute.getType().equals(AttributeType.LIST) && !attribute.getType().equals(
                    AttributeType.RESOURCE) && !attribute.getType().equals(AttributeType.REFERENCE);
        }
    };

    ModifyListener updateDecorator = new ModifyListener() {

        @Override
        public void modifyText(ModifyEvent e) {
            // The null check covers calls made before the button bar, and so the OK button,
            // exists.
            if (getButton(IDialogConstants.OK_ID) != null) getButton(IDialogConstants.OK_ID).setEnabled(true);
        }
    };

    SelectionListener sl = new SelectionListener() {

        @Override
        public void widgetSelected(SelectionEvent e) {
            int ind = attrList.getSelectionIndex();
            String err = null;
            if (ind > -1) {
                String nm = attrList.getItem(ind);
                // Setting the text fires the name-field listener, which may enable OK. The checks
                // below run after it, so their outcome decides the final button state.
                newAttrName.setText(nm);
                type.select(0);
                attrValList.removeAll();
                // An attribute with no values in the database is flagged as an error, and OK is
                // disabled.
                attrValList.setItems(Attribute.getAttributeValues(db, nm));
                if (attrValList.getItemCount() == 0) err = MES_WRONG_TYPE;
            } else {
                err = MES_NOT_SEL;
                type.select(0);
                attrValList.removeAll();
            }
            // The `else` pairs with the inner `if`, so the OK button is changed only when it
            // exists. It is disabled on error and enabled otherwise.
            if (getButton(IDialogConstants.OK_ID) != null) if (err != null) getButton(IDialogConstants.OK_ID).setEnabled(false);
            else getButton(IDialogConstants.OK_ID).setEnabled(true);
            if (err != null) {
                attrSelDecorator.setDescriptionText(err);
                attrSelDecorator.show();
            } else {
                attrSelDecorator.hide();
            }
        }

        @Override
        public void widgetDefaultSelected(SelectionEvent e) {
        }
    };

    public MassAttributeRetype(Shell shell, TreeDB db, Set<String> names) {
        super(shell);
        this.db = db;
        // Kept as an unmodifiable view of the caller's set, and used only to fill the list.
        this.attrNames = Collections.unmodifiableSet(names);
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite container = (Composite) super.createDialogArea(parent);
        GridLayout layout = new GridLayout();
        layout.marginHeight = 10;
        layout.marginWidth = 10;
        layout.verticalSpacing = 2;
        container.setLayout(layout);
        container.setLayoutData(new GridData(GridData.FILL_BOTH));

        Composite leftright = new Composite(container, SWT.NONE);
        leftright.setLayoutData(new GridData(GridData.FILL_BOTH));
        leftright.setLayout(new GridLayout(2, true));

        Composite left = new Composite(leftright, SWT.NONE);
        left.setLayout(new GridLayout(1, true));
        left.setLayoutData(new GridData(GridData.FILL_BOTH));

        Composite right = new Composite(leftright, SWT.NONE);
        right.setLayout(new GridLayout(1, true));
        right.setLayoutData(new GridData(GridData.FILL_BOTH));

        Composite down = new Composite(container, SWT.NONE);
        down.setLayout(new GridLayout(2, true));
        down.setLayoutData(new GridData(GridData.FILL_BOTH));

        Label l = new Label(left, SWT.NONE);
        l.setText(LBL_ATTR_NAME);
        attrList = new List(left, SWT.V_SCROLL | SWT.H_SCROLL);
        GridData gd = new GridData(GridData.FILL_BOTH);
        gd.heightHint = 300;
        attrList.setLayoutData(gd);
        attrList.addSelectionListener(sl);
        attrList.setItems(attrNames.toArray(new String[0]));

        l = new Label(right, SWT.NONE);
        l.setText(LBL_ATTR_VALUE);
        // Read-only with an inactive-title background, marking the value list as a preview.
        attrValList = new List(right, SWT.V_SCROLL | SWT.H_SCROLL | SWT.READ_ONLY);
        gd = new GridData(GridData.FILL_BOTH);
        gd.heightHint = 300;
        attrValList.setBackground(Display.getDefault().getSystemColor(SWT.COLOR_TITLE_INACTIVE_BACKGROUND));
        attrValList.setLayoutData(gd);

        Label nameLabel1 = new Label(down, SWT.NONE);
        nameLabel1.setText(LBL_CHNG_NAME);
        nameLabel1.setLayoutData(new GridData(GridData.FILL_HORIZONTAL, GridData.CENTER, true, true));
        newAttrName = new Text(down, SWT.BORDER);
        newAttrName.addModifyListener(new ModifyListener() {

            @Override
            public void modifyText(ModifyEvent e) {
                attrSelDecorator.hide();
                getButton(IDialogConstants.OK_ID).setEnabled(true);
                // Every edit first clears the error state, then sets it again if the name fails
                // the validity check.
                if (!Attribute.checkNameIsValid(newAttrName.getText(), false)) {
                    attrSelDecorator.show();
                    getButton(IDialogConstants.OK_ID).setEnabled(false);
                }
            }
        });
        newAttrName.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        Label nameLabel2 = new Label(down, SWT.NONE);
        nameLabel2.setText(LBL_DEF_NAME);
        nameLabel2.setLayoutData(new GridData(GridData.FILL_HORIZONTAL, GridData.CENTER, true, true));
        type = new Combo(down, SWT.BORDER | SWT.READ_ONLY);
        for (String tp : Attribute.getAvailableTypes(db, ProjectSettingsMainSection.filter)) {
            type.add(tp);
        }
        type.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        type.select(0);

        // Created last, after both lists and the name field exist.
        attrSelDecorator = createDecorator(attrList);

        getShell().setText(TITLE);

        Image img = PlatformUI.getWorkbench().getSharedImages().getImage("IMG_OBJ_ELEMENTS");
        getShell().setImage(img);
        return container;
    }

    /**
     * Null until OK is pressed; after that it holds the old name, the new type and the new name,
     * each of which may be null except the type.
     */
    private Object[] res;

    public Object[] getResult() {
        return res;
    }

    @Override
    protected void okPressed() {
        String attrname = null;
        String newattrname = null;
        // The combo entries come from `getAvailableTypes`. Only indices below the number of
        // built-in types map to a built-in type; any later entry leaves the type as ENUM. For
        // example, with 5 built-in types, index 2 gives built-in type 2, and index 6 gives ENUM.
        int sel = type.getSelectionIndex();
        if (attrList.getSelectionIndex() > -1) {
            attrname = attrList.getSelection()[0];
        }
        AttributeType newt = AttributeType.ENUM;
        // An empty new-name field is reported as null.
        if (!newAttrName.getText().equals("")) newattrname = newAttrName.getText();
        if (sel < Attribute.getBuiltinTypes().length) {
            newt = AttributeType.valueOf(Attribute.getBuiltinTypes()[sel]);
        }
        res = new Object[] { attrname, newt, newattrname };
        super.okPressed();
    }
}
