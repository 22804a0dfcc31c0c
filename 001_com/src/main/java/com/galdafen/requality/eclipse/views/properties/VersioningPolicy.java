/*
 * A project property page that edits the attribute versioning rule of the project's tree database.
 * setElement looks up the database, and createContents builds the controls and loads any existing
 * rule into them. The rule holds an enable flag, an "all changes" flag and, per node type, a set
 * of attribute names. Add and remove edit that set for the selected type, storing system names
 * while the list shows visible names, with SystemNames converting between the two. performOk
 * writes either no rule, an all-changes rule or the per-type map, then saves the rules.
 */
package com.galdafen.requality.eclipse.views.properties;

import com.galdafen.requality.core.AttributesVersioningRule;
import com.galdafen.requality.core.TreeDB;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.core.attribute.Attribute;
import com.galdafen.requality.core.attribute.SystemNames;
import com.galdafen.requality.eclipse.core.EclipseTracker;
import com.galdafen.requality.tools.DeepFirstTreeWalker;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchPropertyPage;
import org.eclipse.ui.dialogs.PropertyPage;

public class VersioningPolicy extends PropertyPage implements IWorkbenchPropertyPage {
  private TreeDB db;
  private IProject p;
  /**
   * envers turns versioning on and enallver versions every change; the per-attribute group
   * container4 is usable only when envers is checked and enallver is not.
   */
  private Button envers, enallver;
  private List listtypes, listattrs;

  private Button add, remove;
  private Text name;
  private Combo exnames;
  private Button loadnames;

  private Group container4;

  /**
   * Maps a listtypes index to its type key, e.g. index 1 (shown as "Text node") maps to
   * "TextNode".
   */
  private Map<Integer, String> typeMap = new HashMap<Integer, String>();

  /**
   * Type key to the set of stored attribute names, which are system names wherever SystemNames
   * knows one.
   */
  private Map<String, Set<String>> map;

  /**
   * Key of the type whose names listattrs is showing; add, remove and the helpers all work on
   * map.get(selType).
   */
  private String selType = null;

  private class ReplPair {
    private String name, repl;

    public ReplPair(String name, String repl) {
      this.name = name;
      this.repl = repl;
    }

    @Override
    public String toString() {
      return "'" + name + "' -> '" + repl + "'";
    }

    @Override
    public boolean equals(Object obj) {
      if (obj instanceof ReplPair)
        return name.equals(((ReplPair) obj).name);
      return super.equals(obj);
    }
  }

  /**
   * Copies the chosen attribute into the name field, and the name field's modify listener then
   * updates the buttons.
   */
  private SelectionListener listAttrList = new SelectionListener() {
    public void widgetSelected(SelectionEvent e) {
      if (listattrs.getSelectionIndex() > -1) {
        name.setText(listattrs.getSelection()[0]);
      }
    }

    public void widgetDefaultSelected(SelectionEvent e) {
    }
  };

  /**
   * Applies the enabled state to the control and every descendant, because disabling a Composite
   * alone doesn't change how its children look.
   */
  private void recEnabled(Control c, boolean b) {
    c.setEnabled(b);
    if (c instanceof Composite) {
      Composite cm = (Composite) c;
      for (Control c2 : cm.getChildren()) {
        recEnabled(c2, b);
      }
    }
  }

  /**
   * @see PreferencePage#createContents(Composite)
   */
  protected Control createContents(Composite parent) {
    Composite c = new Composite(parent, SWT.NONE);
    c.setLayout(new GridLayout(1, true));
    c.setLayoutData(new GridData(GridData.FILL_BOTH));

    Group container3 = new Group(c, SWT.NONE);
    container3.setText("Versioning:");
    container3.setLayout(new GridLayout(1, false));
    container3.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

    envers = new Button(container3, SWT.CHECK);
    envers.setText("Enable versioning");
    envers.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

    enallver = new Button(container3, SWT.CHECK);
    enallver.setText("Versioning for all changes");
    enallver.setSelection(true);
    enallver.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

    container4 = new Group(c, SWT.NONE);
    container4.setText("Attributes settings for version control:");
    container4.setLayout(new GridLayout(4, false));
    container4.setLayoutData(new GridData(GridData.FILL_BOTH));

    enallver.addSelectionListener(new SelectionListener() {
      public void widgetSelected(SelectionEvent e) {
        // "All changes" checked means no per-attribute choice, so the group is disabled.
        recEnabled(container4, !enallver.getSelection());
      }

      public void widgetDefaultSelected(SelectionEvent e) {
      }
    });

    envers.addSelectionListener(new SelectionListener() {
      public void widgetSelected(SelectionEvent e) {
        // Disables everything first and then re-enables by state: envers on with enallver off
        // enables the group, while envers off leaves both disabled.
        enallver.setEnabled(false);
        recEnabled(container4, false);

        if (envers.getSelection()) {
          enallver.setEnabled(true);
          if (!enallver.getSelection()) {
            recEnabled(container4, true);
          }
        }
      }

      public void widgetDefaultSelected(SelectionEvent e) {
      }
    });

    Composite c1 = new Composite(container4, SWT.NONE);
    c1.setLayout(new GridLayout(1, false));
    c1.setLayoutData(new GridData(GridData.FILL_BOTH));

    Label l = new Label(c1, SWT.NONE);
    l.setText("Node type:");

    listtypes = new List(c1, SWT.NONE);
    listtypes.setLayoutData(new GridData(GridData.FILL_BOTH));
    listtypes.add("Requirement");
    listtypes.add("Text node");

    // Must stay in step with the order of items added to listtypes above.
    typeMap.put(0, "Requirement");
    typeMap.put(1, "TextNode");

    listtypes.addSelectionListener(new SelectionListener() {
      public void widgetSelected(SelectionEvent e) {
        int sel = listtypes.getSelectionIndex();
        listattrs.removeAll();

        if (sel > -1) {
          selType = typeMap.get(new Integer(sel));
          setListAttrs();
        }
      }

      public void widgetDefaultSelected(SelectionEvent e) {
      }
    });

    Composite c2 = new Composite(container4, SWT.NONE);
    c2.setLayout(new GridLayout(1, false));
    c2.setLayoutData(new GridData(GridData.FILL_BOTH));

    l = new Label(c2, SWT.NONE);
    l.setText("Internal attributes:");

    listattrs = new List(c2, SWT.NONE);
    listattrs.setLayoutData(new GridData(GridData.FILL_BOTH));

    Composite ca = new Composite(container4, SWT.NONE);
    ca.setLayout(new GridLayout(1, true));
    ca.setLayoutData(new GridData(GridData.FILL_VERTICAL));

    add = new Button(ca, SWT.NONE);
    add.setText("\u2190");

    add.addListener(SWT.Selection, new Listener() {
      public void handleEvent(Event event) {
        // The name is added only if mapContains finds neither it nor its system name already in
        // the set.
        if (!map.containsKey(selType))
          map.put(selType, new HashSet<String>());

        if (!mapContains(name.getText())) {
          setMap(name.getText());
        }
      }
    });

    remove = new Button(ca, SWT.NONE);
    remove.setText("\u2192");

    remove.addListener(SWT.Selection, new Listener() {
      public void handleEvent(Event event) {
        int sel = listattrs.getSelectionIndex();

        String val = null;

        if (sel > -1) {
          // Visible names in the list are turned back into system names before they are removed
          // from the set, since the set stores system names.
          val = listattrs.getItem(sel);
          listattrs.remove(sel);

          if (SystemNames.getSysName(val) != null)
            val = SystemNames.getSysName(val);

          if (map.containsKey(selType))
            map.get(selType).remove(val);
        }

        if (map.containsKey(selType))
          map.get(selType).remove(val);
      }
    });

    Composite names = new Composite(container4, SWT.NONE);
    names.setLayout(new GridLayout(1, true));
    names.setLayoutData(new GridData(GridData.FILL_BOTH));

    l = new Label(names, SWT.NONE);
    l.setText("Name:");

    name = new Text(names, SWT.NONE);
    name.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    name.addModifyListener(new ModifyListener() {
      public void modifyText(ModifyEvent e) {
        final String n = name.getText();

        // Add and remove are usable only while the name field is non-empty.
        add.setEnabled(true);
        remove.setEnabled(true);

        if (n.isEmpty()) {
          add.setEnabled(false);
          remove.setEnabled(false);
        }

        listattrs.removeSelectionListener(listAttrList);
        // Selects the list item equal to the typed text; SWT clears the previous selection first,
        // so a name with no match leaves nothing selected.
        listattrs.setSelection(new String[] {n});
        listattrs.addSelectionListener(listAttrList);
      }
    });

    l = new Label(names, SWT.NONE);
    l.setText("Attribute name:");

    // Read-only and disabled until "Find attr. names" fills it.
    exnames = new Combo(names, SWT.READ_ONLY);
    exnames.setEnabled(false);
    exnames.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

    exnames.addSelectionListener(new SelectionListener() {
      public void widgetSelected(SelectionEvent e) {
        name.setText(exnames.getText());
      }

      public void widgetDefaultSelected(SelectionEvent e) {
      }
    });

    loadnames = new Button(names, SWT.NONE);
    loadnames.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    loadnames.setText("Find attr. names");

    loadnames.addListener(SWT.Selection, new Listener() {
      public void handleEvent(Event event) {
        // Walks every node from the root and collects the names of non-virtual active attributes.
        // User-visible attributes are listed by key and others by their visible system name,
        // skipped when none exists; the TreeSet sorts the names and drops duplicates.
        DeepFirstTreeWalker dftw = new DeepFirstTreeWalker(db.getRootNode());
        Iterator<TreeNode> it = dftw.iterator();

        SortedSet<String> names = new TreeSet<String>();

        while (it.hasNext()) {
          TreeNode node = it.next();

          for (Map.Entry<String, Attribute> entry : node.attrs().getActiveAttributes().entrySet()) {
            Attribute attribute = entry.getValue();
            if (attribute == null || attribute.isVirtual()) {
              continue;
            }

            String name = null;

            if (attribute.isUserVisible()) {
              name = attribute.getKey();
            } else {
              name = SystemNames.getVisSysName(attribute.getKey());
            }

            if (name != null) {
              names.add(name);
            }
          }
        }

        exnames.setItems(names.toArray(new String[] {}));
        exnames.setEnabled(true);
      }
    });

    // db comes from setElement; it is null for a project with no tree, which has no rule.
    AttributesVersioningRule avr = db == null ? null : db.getAttributeRules().getARule();

    // The checkbox is checked exactly when a rule already exists.
    envers.setSelection((avr != null));

    if (avr != null) {
      enallver.setSelection(avr.isEnAll());

      map = avr.getTypedNames();
    } else {
      // With no rule, "all changes" is shown checked but disabled until versioning is enabled.
      enallver.setSelection(true);
      enallver.setEnabled(false);
    }

    // add, remove and setListAttrs all call map.containsKey, so a missing map is replaced by an
    // empty one.
    if (map == null)
      map = new HashMap<String, Set<String>>();

    initControls();

    // initControls has just disabled the group; it is enabled again only for an existing rule that
    // does not cover all changes.
    recEnabled(container4, (avr != null && !avr.isEnAll()));

    return c;
  }

  /**
   * Selects the first type and fills the attribute list from map for it.
   */
  private void initControls() {
    recEnabled(container4, false);

    listtypes.select(0);

    selType = typeMap.get(0);

    setListAttrs();
  }

  /**
   * Looks up the system name when SystemNames has one for the text, otherwise the raw text, in the
   * selected type's set.
   */
  private boolean mapContains(String text) {
    if (!map.containsKey(selType))
      map.put(selType, new HashSet<String>());

    final String as = SystemNames.getSysName(text);

    if (as != null)
      return map.get(selType).contains(as);
    else
      return map.get(selType).contains(text);
  }

  /**
   * Stores the system name but shows its visible form; the item is appended at the end, and the
   * list is sorted again only by setListAttrs.
   */
  private void setMap(String text) {
    if (!map.containsKey(selType))
      map.put(selType, new HashSet<String>());

    final String as = SystemNames.getSysName(text);

    if (as != null) {
      map.get(selType).add(as);
      listattrs.add(SystemNames.getVisSysName(as));
    } else {
      map.get(selType).add(text);

      final String vtext = SystemNames.getVisSysName(text);

      if (vtext != null)
        listattrs.add(vtext);
      else
        listattrs.add(text);
    }
  }

  /**
   * Rebuilds the list from the selected type's set as sorted visible names, falling back to the
   * stored name when it has no visible form.
   */
  private void setListAttrs() {
    if (!map.containsKey(selType))
      map.put(selType, new HashSet<String>());

    SortedSet<String> sset = new TreeSet<String>();

    for (String s : map.get(selType)) {
      final String as = SystemNames.getVisSysName(s);

      if (as != null)
        sset.add(as);
      else
        sset.add(s);
    }

    listattrs.setItems(sset.toArray(new String[] {}));
  }

  /**
   * Only a project is accepted; db stays null when the tracker has no tree for it.
   */
  public void setElement(IAdaptable element) {
    if (element instanceof IProject) {
      p = (IProject) element;
      db = EclipseTracker.getTracker().getTree(p);
    }
  }

  /**
   * Unchecked versioning removes the rule, "all changes" stores a rule with no map, and otherwise
   * the per-type map is stored; each case is then saved.
   */
  public boolean performOk() {
    if (!envers.getSelection()) {
      db.getAttributeRules().setARule(null);
    } else {
      if (enallver.getSelection()) {
        db.getAttributeRules().setARule(new AttributesVersioningRule(null, true));
      } else {
        db.getAttributeRules().setARule(new AttributesVersioningRule(map, false));
      }
    }

    db.getAttributeRules().saveRules();

    return true;
  }

  /**
   * Resets only the controls; map is kept, so initControls shows the names entered so far for the
   * first type.
   */
  @Override
  protected void performDefaults() {
    envers.setSelection(false);
    recEnabled(container4, false);
    enallver.setEnabled(false);
    enallver.setSelection(true);
    // Defaults are only shown here; performOk writes them to the rules storage.
    exnames.setEnabled(false);
    exnames.setItems(new String[] {});

    initControls();

    super.performDefaults();
  }
}
