/*
 * Offers a dialog for choosing an attribute name from a given set, showing the distinct string
 * values that attribute holds across the whole tree, and entering a name for a new ENUM
 * definition. Selecting in the attribute list copies the attribute name into the name box and
 * reloads the value list. Each edit of the name box is checked against the root node's local
 * attribute keys and the attribute naming rule. Both listeners enable or disable the OK button and
 * show or hide an error decoration. When OK is pressed, the selected attribute and the trimmed
 * name are stored for getResult.
 */
package com.galdafen.requality.eclipse.ui.dialogs;

import com.galdafen.requality.core.IAttributeFilter;
import com.galdafen.requality.core.TreeDB;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.core.attribute.Attribute;
import com.galdafen.requality.core.attribute.AttributeStorage;
import com.galdafen.requality.core.attribute.AttributeType;
import com.galdafen.requality.eclipse.views.properties.ProjectSettingsMainSection;
import com.galdafen.requality.tools.DeepFirstTreeWalker;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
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
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

/**
 * Dialog gets attributes from TreeDB and shows their values,
 * allows to choose them as base for ENUM properties extraction
 * 
 */
public class EnumDefExtractDialog extends Dialog {

  /**
   * filters for enabled attributes.
   * Attributes of enum, enum definition, list, resource and reference types are rejected
   */
  public static IAttributeFilter filter = new IAttributeFilter() {

    @Override
    public boolean filter(Attribute attr) {
      // The project settings filter runs first, so this filter can only narrow what that one
      // accepts.
      if (!ProjectSettingsMainSection.filter.filter(attr))
        return false;

      if (attr.getType().equals(AttributeType.ENUM) || attr.getType().equals(AttributeType.ENUM_DEFINITION)
          || attr.getType().equals(AttributeType.LIST) || attr.getType().equals(AttributeType.RESOURCE)
          || attr.getType().equals(AttributeType.REFERENCE))
        return false;
      return true;
    }
  };

  /**
   * Placeholder name shown when the dialog opens and again when the attribute selection is
   * cleared.
   */
  private static String DEF_NAME = "NONAME";
  static String TITLE = "ENUM definition extractor dialog";
  static String LBL_ATTR_NAME = "Select a name of the attribute:";
  static String LBL_ATTR_VALUE = "Values of selected attributes:";
  static String LBL_DEF_NAME = "Input a name of ENUM definition:";

  private static String MES_EXIST = "Attribute with the same name already exists";
  private static String MES_EMPTY = "Name of the ENUM definition can not be empty";
  private static String MES_WRONG_FORMAT = "Name contains illegal characters or starts with _ or $";
  private static String MES_NOT_SEL = "Attribute name is not selected";
  private static String MES_WRONG_TYPE = "Attributes of selected name has no valid value";

  static int SINGLE_WIDTH = 267;
  /**
   * decorator for enum name edit box
   */
  ControlDecoration defNameDecorator;
  /**
   * decorator for attribute name list
   */
  ControlDecoration attrSelDecorator;
  /**
   * edit box for name of definition
   */
  private Text name = null;
  /**
   * tree database
   */
  private TreeDB db = null;
  /**
   * set of attribute names
   */
  private Set<String> attrNames = null;
  /**
   * list of attribute names
   */
  private List attrList = null;
  /**
   * list of all values of selected attribute
   */
  private List attrValList = null;

  /**
   * Places a decoration at the control's top-left corner using the shared JFace error image;
   * callers set its description text and toggle show and hide themselves.
   */
  private ControlDecoration createDecorator(Control c) {
    ControlDecoration controlDecoration = new ControlDecoration(c, SWT.TOP | SWT.LEFT);
    FieldDecoration fieldDecoration = FieldDecorationRegistry.getDefault().getFieldDecoration(FieldDecorationRegistry.DEC_ERROR);
    controlDecoration.setImage(fieldDecoration.getImage());
    return controlDecoration;
  }

  /**
   * Name checker
   */
  ModifyListener updateDecorator = new ModifyListener() {
    // createDialogArea sets the placeholder text before the button bar exists, so getButton can
    // return null here and the null check is required.
    public void modifyText(ModifyEvent e) {
      String err = getNameError(name.getText().trim());
      if (getButton(IDialogConstants.OK_ID) != null) {
        // A name error disables OK, and so does a selected attribute with no values; with nothing
        // selected, a valid name alone enables OK.
        if (err != null || (attrList.getSelectionIndex() > -1 && attrValList.getItemCount() == 0))
          getButton(IDialogConstants.OK_ID).setEnabled(false);
        else
          getButton(IDialogConstants.OK_ID).setEnabled(true);
      }
      if (err != null) {
        defNameDecorator.setDescriptionText(err);
        defNameDecorator.show();
        return;
      }
      defNameDecorator.hide();
      return;
    }
  };

  /**
   * activation of attribute by choosing in List
   */
  SelectionListener sl = new SelectionListener() {

    @Override
    public void widgetSelected(SelectionEvent e) {
      // Returns -1 when the selection is cleared, which takes the else branch and restores the
      // placeholder name.
      int ind = attrList.getSelectionIndex();
      String err = null;
      String err2 = null;
      if (ind > -1) {
        String attrName = attrList.getItem(ind);
        // Setting the text also fires updateDecorator, which refreshes the name decoration before
        // the checks below.
        name.setText(attrName);
        attrValList.removeAll();
        // Replaces the old values with the distinct values of the newly chosen attribute, in hash
        // order; for example, nodes holding "high", "low" and "high" give two items.
        attrValList.setItems(getAttributeValues(db, attrName));

        if (attrValList.getItemCount() == 0) {
          err = MES_WRONG_TYPE;
        }
      }
      else {
        err = MES_NOT_SEL;
        name.setText(DEF_NAME);
        attrValList.removeAll();
      }
      // The name is checked again because the attribute name just copied in may already be a local
      // key of the root, which gives MES_EXIST and keeps OK disabled until the user renames it.
      err2 = getNameError(name.getText().trim());
      if (getButton(IDialogConstants.OK_ID) != null) {
        if (err == null && err2 == null)
          getButton(IDialogConstants.OK_ID).setEnabled(true);
        else
          getButton(IDialogConstants.OK_ID).setEnabled(false);
      }
      // Only selection errors go to attrSelDecorator; name errors are shown by defNameDecorator
      // through the modify listener.
      if (err != null) {
        attrSelDecorator.setDescriptionText(err);
        attrSelDecorator.show();
        return;
      }
      attrSelDecorator.hide();
      return;
    }

    @Override
    public void widgetDefaultSelected(SelectionEvent e) {

    }

  };

  /**
   * Constructor, sets db and attribute names
   * 
   * @param shell
   * @param db
   * @param names
   */
  public EnumDefExtractDialog(Shell shell, TreeDB db, Set<String> names) {
    super(shell);
    this.db = db;
    // The unmodifiable view stops the dialog from changing the caller's set; the list is filled
    // from it when the dialog area is built.
    this.attrNames = Collections.unmodifiableSet(names);
  }

  /**
   * get string values of attributes with {@code attrName} over the whole tree
   * 
   * @param db
   * @param attrName
   * @return distinct values
   */
  private String[] getAttributeValues(TreeDB db, String attrName) {
    // Walks the tree starting at the root node and collects into a HashSet, so repeated values
    // collapse and their order is not defined.
    DeepFirstTreeWalker walker = new DeepFirstTreeWalker(db.getRootNode(), true, true, false);
    Iterator<TreeNode> it = walker.iterator();
    Set<String> vals = new HashSet<>();
    while (it.hasNext()) {
      AttributeStorage storage = it.next().attrs();
      Attribute attr = storage.getAttribute(attrName);
      // Nodes without the attribute are skipped; unlike the static filter, REFERENCE values are
      // not excluded here.
      if (attr != null && attr.getType() != AttributeType.LIST && attr.getType() != AttributeType.RESOURCE
          && attr.getType() != AttributeType.ENUM_DEFINITION && attr.getType() != AttributeType.ENUM) {
        vals.add(Attribute.valueToString(storage, attr.getType(), attr.getValue()));
      }
    }
    // An empty array, when no node has a usable value, makes the selection listener report
    // MES_WRONG_TYPE.
    return vals.toArray(new String[0]);
  }

  /**
   * create dialog area: attribute name List, Enum def name edit box
   * 
   */
  @Override
  protected Control createDialogArea(Composite parent) {
    Composite container = (Composite)super.createDialogArea(parent);
    GridLayout layout = new GridLayout();
    layout.marginHeight = 10;
    layout.marginWidth = 10;
    layout.verticalSpacing = 2;
    layout.numColumns = 1;
    container.setLayout(layout);
    container.setLayoutData(new GridData(GridData.FILL_BOTH));

    // Holds two equal-width columns: attribute names on the left and their values on the right.
    Composite leftright = new Composite(container, SWT.NONE);
    GridData gd = new GridData(GridData.FILL_BOTH);
    gd.horizontalSpan = 2;
    leftright.setLayoutData(gd);
    leftright.setLayout(new GridLayout(2, true));

    Composite left = new Composite(leftright, SWT.NONE);
    left.setLayout(new GridLayout(1, true));
    left.setLayoutData(new GridData(GridData.FILL_BOTH));

    Composite right = new Composite(leftright, SWT.NONE);
    right.setLayout(new GridLayout(1, true));
    right.setLayoutData(new GridData(GridData.FILL_BOTH));

    Label l = new Label(left, SWT.NONE);
    l.setText(LBL_ATTR_NAME);

    attrList = new List(left, SWT.V_SCROLL | SWT.H_SCROLL);
    gd = new GridData(GridData.FILL_BOTH);
    gd.heightHint = 300;
    attrList.setLayoutData(gd);
    attrList.addSelectionListener(sl);
    // Items appear in the set's iteration order.
    attrList.setItems(attrNames.toArray(new String[0]));

    l = new Label(right, SWT.NONE);
    l.setText(LBL_ATTR_VALUE);

    // Read-only, with an inactive-title background, since it only displays values.
    attrValList = new List(right, SWT.READ_ONLY | SWT.V_SCROLL | SWT.H_SCROLL);
    attrValList.setBackground(Display.getDefault().getSystemColor(SWT.COLOR_TITLE_INACTIVE_BACKGROUND));
    gd = new GridData(GridData.FILL_BOTH);
    gd.heightHint = 300;
    attrValList.setLayoutData(gd);

    Label nameLabel = new Label(container, SWT.NONE);
    nameLabel.setText(LBL_DEF_NAME);
    nameLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL, GridData.CENTER, true, true));

    name = new Text(container, SWT.BORDER);
    name.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

    defNameDecorator = createDecorator(name);
    attrSelDecorator = createDecorator(attrList);

    // The listener is added before the placeholder text is set, so the initial name is validated
    // and its decoration set right away.
    name.addModifyListener(updateDecorator);
    name.setText(DEF_NAME);

    getShell().setText(TITLE);
    getShell().setImage(PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_OBJ_ELEMENT));
    return container;
  }

  /**
   * Name of selected attribute and new ENUM def name
   */
  private String[] res;

  /**
   * result of the dialog
   * 
   * @return selected attribute name and definition name
   */
  public String[] getResult() {
    // Stays null until OK is pressed, and also when the dialog is cancelled.
    return res;
  }

  @Override
  protected void okPressed() {
    String attrname = null;
    // With no selection the attribute name stays null in the result.
    if (attrList.getSelectionIndex() > -1)
      attrname = attrList.getSelection()[0];
    String defname = name.getText().trim();
    res = new String[] { attrname, defname };
    super.okPressed();
  }

  /**
   * check if name is a valid Attribute name and if it already in use in db
   * 
   * @param attrname
   * @return error message or null
   */
  protected String getNameError(String attrname) {
    // The check for an existing name runs first, so a name that both exists and is malformed
    // reports MES_EXIST; empty and format checks follow in that order.
    for (String key : db.getRootNode().attrs().getLocalAttributeKeys()) {
      if (key.equals(attrname)) {
        return MES_EXIST;
      }
    }
    if (attrname.length() == 0)
      return MES_EMPTY;
    if (!Attribute.checkNameIsValid(attrname, false)) {
      return MES_WRONG_FORMAT;
    }
    return null;
  }
}
