/*
 * Edits the settings of a traceability report node. The dialog finds the report's start
 * requirement by QID, counts every REFERENCE attribute by key in the tree below it, and lists each
 * key with its count. The constructor loads a STRING "filter" attribute so the matching key can be
 * preselected. Picking an item updates the filter field, and OK writes it back inside a TreeDB
 * transaction, rolling back and showing the error on failure. createContents builds its own Ok and
 * Cancel buttons.
 */
package com.galdafen.requality.eclipse.ui.dialogs;

import com.galdafen.requality.core.Path;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.core.attribute.Attribute;
import com.galdafen.requality.core.attribute.AttributeType;
import com.galdafen.requality.nodetypes.ReportSettings;
import com.galdafen.requality.tools.DeepFirstTreeWalker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

public class ExportToHtmlSettings extends Dialog {

  /**
   * Start requirement of the report; the reference scan begins here.
   */
  TreeNode req;
  /**
   * Holds null or the chosen reference key as a String.
   */
  Object filter;
  List refs;
  TreeNode rep;
  Shell shell;

  @Override
  protected Control createContents(Composite parent) {

    Composite p = new Composite(parent, SWT.NONE);
    p.setLayout(new GridLayout(1, true));
    GridData gd = new GridData();
    gd.widthHint = 250;
    gd.heightHint = 300;
    parent.setLayoutData(gd);
    p.setLayoutData(gd);

    new Label(p, SWT.NONE).setText("Select target Reference name:");

    refs = new List(p, SWT.V_SCROLL);
    gd = new GridData(GridData.FILL_BOTH);
    refs.setLayoutData(gd);

    DeepFirstTreeWalker dftw = new DeepFirstTreeWalker(req, true, true, false);
    Iterator<TreeNode> iter = dftw.iterator();
    // Maps each REFERENCE key to the number of times it occurs.
    Map<String, Integer> cnt = new HashMap<>();

    int sel = -1;
    while (iter.hasNext()) {
      TreeNode node = iter.next();
      for (Attribute a : node.attrs()) {
        if (a.getType().equals(AttributeType.REFERENCE)) {
          if (!cnt.containsKey(a.getKey())) {
            if (filter != null && filter instanceof String && filter.equals(a.getKey())) {
              // Records where the current filter key appeared; it is used only as a found flag,
              // because the list follows the HashMap's key order, not the order keys were met.
              sel = cnt.keySet().size();
            }
            cnt.put(a.getKey(), 0);
          }
          // Counts every occurrence; for example, a key present on three nodes is listed as
          // "key(3)".
          cnt.put(a.getKey(), cnt.get(a.getKey()) + 1);
        }
      }
    }

    // The list order is the map's key order, and the selection listener maps indexes back through
    // keySet().toArray(), which gives the same order while the map is unchanged.
    for (String key : cnt.keySet()) {
      refs.add(key + "(" + cnt.get(key) + ")");
    }
    if (sel > -1)
      refs.select(new ArrayList<String>(cnt.keySet()).indexOf(filter));

    refs.addSelectionListener(new SelectionListener() {

      @Override
      public void widgetSelected(SelectionEvent e) {
        if (refs.getSelectionIndex() > -1) {
          filter = cnt.keySet().toArray()[refs.getSelectionIndex()];
        }
      }

      @Override
      public void widgetDefaultSelected(SelectionEvent e) {
      }
    });

    Composite bc = new Composite(p, SWT.NONE);
    bc.setLayout(new GridLayout(2, true));
    bc.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_END));
    // Cancel is created first, so it sits to the left of Ok.
    final Button cancelB = new Button(bc, SWT.NONE);
    final Button okB = new Button(bc, SWT.NONE);
    okB.setText("Ok");
    gd = new GridData();
    gd.widthHint = 100;
    okB.setLayoutData(gd);
    // Both buttons act on mouse press, not on a selection event.
    okB.addListener(SWT.MouseDown, new Listener() {

      @Override
      public void handleEvent(Event event) {
        okPressed();

      }
    });

    cancelB.setText("Cancel");
    gd = new GridData();
    gd.widthHint = 100;
    cancelB.setLayoutData(gd);
    cancelB.addListener(SWT.MouseDown, new Listener() {

      @Override
      public void handleEvent(Event event) {
        cancelPressed();

      }
    });

    parent.layout(true, true);
    return p;
  }

  @Override
  protected void configureShell(Shell newShell) {
    super.configureShell(newShell);
    newShell.setText("Treceability report settings");
  }

  public ExportToHtmlSettings(Shell shell, TreeNode rep) {
    super(shell);
    this.shell = shell;
    this.rep = rep;
    Attribute ft = rep.attrs().getAttribute("filter");
    if (ft != null && ft.getType() == AttributeType.STRING) {
      // Only a STRING filter attribute is loaded; otherwise the filter stays null and no item is
      // preselected.
      filter = Attribute.valueToString(rep.attrs(), ft.getType(), ft.getValue());
    }
    // rep must be a ReportSettings, or the cast throws.
    req = rep.getTreeDB().getNode(((ReportSettings)rep).getStartRequirementQId(), Path.QID);
  }

  @Override
  protected void okPressed() {
    try {
      // If no transaction can be started, the dialog stays open and nothing is saved.
      if (!rep.getTreeDB().startTransaction("Change report settings"))
        return;
      
      // With no selected key, the existing filter attribute is left untouched.
      if (filter != null && filter instanceof String) {
        rep.attrs().setConstAttribute(AttributeType.STRING, "filter", filter, 0);
      }
      // Node attributes are committed before the database commit, so both go into one transaction.
      rep.commitAttributes();
      rep.getTreeDB().commit();
      super.okPressed();
    }
    catch (Exception e) {
      e.printStackTrace();
      // Rolls back only when the failure left the transaction open.
      if (rep.getTreeDB().inTransaction())
        rep.getTreeDB().rollback();
      MessageDialog.openError(getShell(), "Change report settings", e.toString());
    }
  }
}
