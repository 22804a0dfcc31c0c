/*
 * Provides a project property page that maps reference attribute names to replacement names, sets
 * a default reference name, and stores both as hidden attributes on the project's root tree node.
 * setElement loads the root node and the stored pairs, merged with the static global renames, into
 * replacementMap before createContents builds the widgets. The name list, text fields, Set button
 * and table all edit replacementMap through addAcronym or the delete column. performOk flattens
 * the map into a stored list, commits it, passes the merged map to TraceabilityDataSource and
 * clears shown children down the tree, while performDefaults wipes both the stored settings and
 * the page.
 */
package com.galdafen.requality.eclipse.views.properties;

import com.galdafen.requality.core.TreeDB;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.core.attribute.Attribute;
import com.galdafen.requality.core.attribute.AttributeType;
import com.galdafen.requality.core.attribute.Flag;
import com.galdafen.requality.core.attribute.ListValue;
import com.galdafen.requality.eclipse.core.EclipseTracker;
import com.galdafen.requality.report.TraceabilityDataSource;
import com.galdafen.requality.tools.DeepFirstTreeWalker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchPropertyPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PropertyPage;

public class ProjectReferenceProperties extends PropertyPage implements IWorkbenchPropertyPage {

    /**
     * Root node of the project's tree, set by setElement; it stays null when the tracker has no
     * tree for the project, and then the name list stays empty and no default name is shown.
     */
    private TreeNode nodeToStore;
    private IProject project;

    private Text defRefName;

    private static final String PREFERENCE_NAMES = "_com.galdafen.requality.reference_names";
    /**
     * Key of the hidden root attribute that holds the stored pairs as one flat list: name1, repl1,
     * name2, repl2, and so on.
     */
    private static final String PREFERENCE_REPLS = "_com.galdafen.requality.reference_replaces";

    /**
     * Renames shared by all pages, replaced as a whole by setGlobalRenames. A project pair whose
     * replacement equals the global one counts as the default: it shows no delete icon, cannot be
     * deleted, and performOk does not store it.
     */
    private static Map<String, String> globalRenames = new HashMap<String, String>();

    /**
     * Keys of the reference attributes found in the tree by loadNames, shown in listname; being a
     * HashSet, they have no fixed order.
     */
    private Set<String> names = new HashSet<String>();
    /**
     * Current pairs keyed by reference name; each value is the same ReplPair object shown in the
     * table, so addAcronym can remove the old row before adding the new one.
     */
    private Map<String, ReplPair> replacementMap = new HashMap<String, ReplPair>();

    private Text torename;
    private Text replacement;
    private List listname;
    private TableViewer repl;
    private Button button;

    Composite isc;
    ScrolledComposite sc;

    /**
     * Row object of the replacement table; equality compares the name only, so two pairs with the
     * same name but different replacements are equal.
     */
    private class ReplPair {

        private String name;
        private String repl;

        public ReplPair(String name, String repl) {
            this.name = name;
            this.repl = repl;
        }

        @Override
        public String toString() {
            // Text of the replacement column; for example, name Req with replacement Requirement
            // gives 'Req' -> 'Requirement'.
            return "'" + name + "' -> '" + repl + "'";
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof ReplPair)
                return this.name.equals(((ReplPair) obj).name);
            return super.equals(obj);
        }
    }

    @Override
    protected Control createContents(Composite parent) {
        Composite c = new Composite(parent, SWT.NONE);
        c.setLayout(new GridLayout(1, true));
        c.setLayoutData(new GridData(GridData.FILL_BOTH));

        // reference renames
        Group container3 = new Group(c, SWT.NONE);
        container3.setText("References antonyms:");
        container3.setLayout(new GridLayout(2, false));
        container3.setLayoutData(new GridData(GridData.FILL_BOTH));

        initReferenceRenameComposite(container3);

        // reference names settings
        Group container4 = new Group(c, SWT.NONE);
        container4.setText("References settings:");
        container4.setLayout(new GridLayout(2, false));
        container4.setLayoutData(new GridData(GridData.FILL_BOTH));

        Label l = new Label(container4, SWT.NONE);
        l.setText("Default reference name:");
        defRefName = new Text(container4, SWT.NONE);
        defRefName.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        // Without a tree there is no source for the default name, so the field stays empty.
        if (nodeToStore != null)
            defRefName.setText(nodeToStore.getTreeDB().getDefReferenceName());

        return c;
    }

    /**
     * Builds the scrolled editor: a reload button above the list of reference names on the left,
     * the two-column replacement table on the right, then a row with two text fields and the Set
     * button. Listeners keep the fields, list and table in step. Every change to a pair goes
     * through addAcronym or the delete column's canEdit.
     */
    private void initReferenceRenameComposite(Group container3) {
        // group-composite
        Composite desccompose = new Composite(container3, SWT.SINGLE);
        desccompose.setLayoutData(new GridData(GridData.FILL_BOTH));
        desccompose.setLayout(new GridLayout(2, true));

        // captions
        Label descl = new Label(desccompose, SWT.HORIZONTAL);
        descl.setText("Select reference name:");
        descl = new Label(desccompose, SWT.NONE);
        descl.setText("Available renames:");

        // composite, listing available renames (column 2 - table at right)
        sc = new ScrolledComposite(desccompose, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
        sc.setAlwaysShowScrollBars(true);

        GridData gd = new GridData(GridData.FILL_BOTH);
        gd.horizontalSpan = 2;

        sc.setLayoutData(gd);
        sc.setLayout(new GridLayout(1, true));
        isc = new Composite(sc, SWT.NONE);
        isc.setLayout(new GridLayout(2, true));
        gd = new GridData(GridData.FILL_BOTH);
        // The scrolled composite has not been laid out yet, so this hint comes from its size at
        // creation; updateComposite later sets the real minimum size from the laid-out content.
        gd.widthHint = sc.getSize().x;
        isc.setLayoutData(gd);
        sc.setContent(isc);
        // With both expansions on, the content fills the viewport, and scroll bars scroll only
        // once the viewport is smaller than the minimum size set in updateComposite.
        sc.setExpandHorizontal(true);
        sc.setExpandVertical(true);

        // column 1 - button
        Button b = new Button(isc, SWT.NONE);
        b.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        // column 2 - rename table
        repl = new TableViewer(isc, SWT.BORDER | SWT.FULL_SELECTION | SWT.NO_SCROLL);
        gd = new GridData(GridData.FILL_BOTH);
        gd.verticalSpan = 2;
        repl.getTable().setLayoutData(gd);

        // column 1 - list of reference names
        listname = new List(isc, SWT.NONE);
        listname.setLayoutData(new GridData(GridData.FILL_BOTH));

        // columns of table
        TableViewerColumn column = new TableViewerColumn(repl, SWT.FULL_SELECTION);
        column.getColumn().setText("Replacement");
        column.getColumn().setWidth(200);
        column.getColumn().setResizable(true);
        column.getColumn().setMoveable(true);

        repl.getControl().addControlListener(new ControlListener() {
            @Override
            public void controlMoved(ControlEvent e) {
            }

            @Override
            public void controlResized(ControlEvent e) {
                // Keeps the text column filling the table minus the 25-pixel delete column; for
                // example, a 300-pixel table gives a 275-pixel text column.
                column.getColumn().setWidth(repl.getControl().getSize().x - 25);
            }
        });

        TableViewerColumn cdel = new TableViewerColumn(repl, SWT.FULL_SELECTION);
        cdel.getColumn().setResizable(false);
        cdel.getColumn().setWidth(25);

        // clicking the delete column removes the pair (restoring the global rename, if any)
        cdel.setEditingSupport(new EditingSupport(repl) {

            @Override
            protected void setValue(Object element, Object value) {
            }

            @Override
            protected Object getValue(Object element) {
                return "";
            }

            @Override
            protected CellEditor getCellEditor(Object element) {
                return new TextCellEditor();
            }

            // The deletion runs inside canEdit, which the viewer asks when a cell of this column
            // is activated. Both paths return false, so no text editor ever opens, and setValue
            // and getValue take no part.
            @Override
            protected boolean canEdit(Object element) {
                ReplPair pair = (ReplPair) element;
                String name = pair.name;
                boolean glob = globalRenames.containsKey(name);
                // A pair equal to its global rename is the default and is kept.
                if (glob && globalRenames.get(name).equals(pair.repl))
                    return false;
                replacementMap.remove(name);
                repl.remove(element);

                // Deleting a project override of a global name puts the global pair back. For
                // example, with global Req -> Requirement overridden by Req -> Spec, deleting the
                // override re-adds Req -> Requirement as a row that cannot be deleted.
                if (glob) {
                    addAcronym(name, globalRenames.get(name));
                }
                updateComposite();
                return false;
            }
        });

        // reference replacement table label provider
        repl.setLabelProvider(new ITableLabelProvider() {

            @Override
            public void removeListener(ILabelProviderListener listener) {
            }

            @Override
            public boolean isLabelProperty(Object element, String property) {
                return false;
            }

            @Override
            public void dispose() {
            }

            @Override
            public void addListener(ILabelProviderListener listener) {
            }

            @Override
            public Image getColumnImage(Object element, int columnIndex) {
                ReplPair pair = (ReplPair) element;
                String name = pair.name;
                boolean glob = globalRenames.containsKey(name);

                // Column 1 is the delete column; the remove icon appears exactly on the rows that
                // canEdit would delete, using the same test.
                if (columnIndex == 1 && (!glob || !globalRenames.get(name).equals(pair.repl)))
                    return PlatformUI.getWorkbench().getSharedImages().getImage("IMG_ELCL_REMOVE");
                else
                    return null;
            }

            @Override
            public String getColumnText(Object element, int columnIndex) {
                // The delete column shows only its icon, so it gets no text.
                if (columnIndex == 1)
                    return null;
                else
                    return element.toString();
            }
        });

        // Rows come from the map filled by setElement; if setElement found no tree, the table
        // starts empty.
        if (!replacementMap.isEmpty()) {
            for (ReplPair rp : this.replacementMap.values()) {
                repl.add(rp);
            }
        }

        // row 3 - composite for edit acronyms pairs
        Composite edit = new Composite(desccompose, SWT.NONE);
        gd = new GridData(GridData.FILL_BOTH);
        gd.horizontalSpan = 2;
        edit.setLayoutData(gd);
        edit.setLayout(new GridLayout(3, false));

        // col 1
        descl = new Label(edit, SWT.NONE);
        descl.setText("Ref. name to rename");
        // col 2-3
        descl = new Label(edit, SWT.NONE);
        descl.setText("Replacement name");
        gd = new GridData();
        gd.horizontalSpan = 2;
        descl.setLayoutData(gd);

        b.setText("Reload reference names");

        // Set is enabled only while both fields hold text; emptying either field disables it.
        ModifyListener ml = new ModifyListener() {
            @Override
            public void modifyText(final ModifyEvent e) {
                button.setEnabled(!torename.getText().isEmpty() && !replacement.getText().isEmpty());
            }
        };

        torename = new Text(edit, SWT.NONE);
        torename.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        torename.addModifyListener(ml);

        replacement = new Text(edit, SWT.NONE);
        replacement.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        replacement.addModifyListener(ml);

        button = new Button(edit, SWT.NONE);
        button.setText("Set");
        button.setEnabled(false);
        button.addMouseListener(new MouseListener() {
            @Override
            public void mouseUp(MouseEvent e) {
            }

            @Override
            public void mouseDown(MouseEvent e) {
                // Adds or replaces the pair for the typed name on mouse press; the pair lives only
                // in replacementMap and the table until performOk stores it.
                addAcronym(torename.getText(), replacement.getText());
            }

            @Override
            public void mouseDoubleClick(MouseEvent e) {
            }
        });

        // The name list is filled once at creation from a walk of the tree; the reload button
        // repeats this.
        loadNames();
        listname.setItems(names.toArray(new String[0]));
        listname.addSelectionListener(new SelectionListener() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                // Any selection enables Set, even while the replacement field is still empty.
                button.setEnabled(true);
                if (listname.getSelectionCount() < 1)
                    return;
                String sel = listname.getSelection()[0];
                // If the name already has a pair, its replacement is shown; otherwise the
                // replacement field keeps its previous text.
                if (replacementMap.containsKey(sel))
                    replacement.setText(replacementMap.get(sel).repl);
                torename.setText(sel);
            }

            @Override
            public void widgetDefaultSelected(SelectionEvent e) {
            }
        });

        // Reloading rescans the tree and clears the edit fields; replacementMap and the table rows
        // are left as they are.
        b.addMouseListener(new MouseListener() {
            @Override
            public void mouseUp(MouseEvent e) {
            }

            @Override
            public void mouseDown(MouseEvent e) {
                loadNames();
                button.setEnabled(false);
                torename.setText("");
                replacement.setText("");
                listname.setItems(names.toArray(new String[0]));
            }

            @Override
            public void mouseDoubleClick(MouseEvent e) {
            }
        });

        repl.getTable().addSelectionListener(new SelectionListener() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                // Selecting a row loads its pair into the fields, so pressing Set then replaces
                // that pair.
                ReplPair rp = (ReplPair) ((StructuredSelection) repl.getSelection()).getFirstElement();
                if (rp != null) {
                    torename.setText(rp.name);
                    replacement.setText(rp.repl);
                    button.setEnabled(true);
                }
            }

            @Override
            public void widgetDefaultSelected(SelectionEvent e) {
            }
        });

        // Sizes the scroll area once all the content exists.
        updateComposite();
    }

    /**
     * Sets the scroll area's minimum to the content's current width and its preferred height, then
     * lays it out again. It is called after every table change, so the vertical scroll range
     * follows the number of rows.
     */
    private void updateComposite() {
        sc.setMinSize(isc.getSize().x, isc.computeSize(SWT.DEFAULT, SWT.DEFAULT, true).y);
        sc.layout(true, true);
    }

    /**
     * Adds a pair to both replacementMap and the table, first dropping any pair with the same name
     * so each name keeps one row. An empty name disables the Set button, but the pair is still
     * added.
     */
    protected void addAcronym(String name, String replName) {
        if (name.equals(""))
            button.setEnabled(false);
        // The old row has to go first; otherwise the table would show two rows for the name while
        // the map keeps only the new pair.
        if (replacementMap.containsKey(name))
            repl.remove(replacementMap.get(name));

        ReplPair rp = new ReplPair(name, replName);
        repl.add(rp);

        replacementMap.put(name, rp);
        updateComposite();
    }

    @Override
    public void setElement(IAdaptable element) {
        if (element instanceof IProject) {
            project = (IProject) element;
            TreeDB db = EclipseTracker.getTracker().getTree(project);
            if (db != null) {
                nodeToStore = db.getRootNode();

                // Global renames the project does not override are included, so they appear as
                // rows that cannot be deleted.
                Map<String, String> acr = getNamesAcronyms(db);
                for (String s : acr.keySet())
                    replacementMap.put(s, new ReplPair(s, acr.get(s)));
            }
        }
    }

    /**
     * Collects, into a new names set, the keys of all reference attributes reached by a
     * depth-first walk from the root. An exception during the walk is swallowed, which keeps the
     * names found up to that point.
     */
    private void loadNames() {
        names = new HashSet<String>();

        if (nodeToStore == null)
            return;
        try {
            TreeNode node = nodeToStore;

            DeepFirstTreeWalker dftw = new DeepFirstTreeWalker(node, true, true, false);
            Iterator<TreeNode> it = dftw.iterator();
            while (it.hasNext()) {
                TreeNode nde = it.next();
                for (Attribute a : nde.attrs()) {
                    if (a.isReference())
                        names.add(a.getKey());
                }
            }
        } catch (Exception e) {
            // ignore on load
        }

        java.util.List<Object> l = new ArrayList<Object>();
        for (String s : names)
            l.add(s);

    }

    /**
     * Reads the stored pairs from the root attribute, then adds every global rename the project
     * does not override, so project values win. The list is read two items at a time, and an odd
     * last item is ignored: [A, X, B, Y, C] gives A -> X and B -> Y. Without a root node UUID,
     * only the global renames are returned.
     */
    public static Map<String, String> getNamesAcronyms(TreeDB db) {
        Map<String, String> mp = new HashMap<String, String>();

        UUID root = db.getRootNodeUUID();
        if (root != null) {
            Attribute a = db.getRootNode().attrs().getAttribute(PREFERENCE_REPLS);
            if (a != null) {
                ListValue lv = (ListValue) a.getGValue();
                if (lv != null) {
                    // stored as a flat list of name/replacement pairs
                    java.util.List<Object> l = lv.getValues();
                    for (int i = 0; i < (l.size() / 2); i++)
                        mp.put(l.get(i * 2).toString(), l.get(i * 2 + 1).toString());
                }
            }
        }

        for (String s : globalRenames.keySet()) {
            if (!mp.containsKey(s))
                mp.put(s, globalRenames.get(s));
        }

        return mp;
    }

    @Override
    public boolean performOk() {
        java.util.List<Object> list = new ArrayList<Object>();

        for (ReplPair rp : replacementMap.values())
            if (globalRenames.containsKey(rp.name) && globalRenames.get(rp.name).equals(rp.repl))
                continue;
            else {
                list.add(rp.name);
                list.add(rp.repl);
            }

        nodeToStore.attrs().setConstAttribute(PREFERENCE_REPLS, new ListValue(AttributeType.STRING, list),
                Flag.HIDDEN);

        // default reference name
        String defText = defRefName.getText();
        // The default name is written only when it differs from the value the tree reports, so an
        // unchanged field stores nothing.
        if (!defText.equals(nodeToStore.getTreeDB().getDefReferenceName()))
            nodeToStore.attrs().setConstAttribute("_defRefName", defText, Flag.HIDDEN);

        nodeToStore.commitAttributes();

        // Hands the merged project and global map to the report data source, so reports use the
        // new names.
        TraceabilityDataSource.setRevertNames(nodeToStore.getTreeDB(), getNamesAcronyms(nodeToStore.getTreeDB()));
        TreeNode parentNode = nodeToStore;
        // Clears shown children from the root down, so the views rebuild with the new names.
        fireOutClear(parentNode);
        return true;
    }

    /**
     * Recursively clears the shown children of a node and of each active work child that
     * getCachedNodeOrVirt returns. A child for which it returns null is skipped together with its
     * subtree.
     */
    private void fireOutClear(TreeNode parentNode) {
        parentNode.clearShownChildren();
        for (UUID uid : parentNode.getActiveWorkChildrenUUIDs()) {
            TreeNode node = parentNode.getTreeDB().getCachedNodeOrVirt(uid);
            if (node != null)
                fireOutClear(node);
        }
    }

    /**
     * Removes the stored sort, type-separation and default-reference attributes of the project's
     * root node, so loading falls back to built-in values, and stores an empty reference-replacement
     * list rather than removing it, so only global renames remain in effect. Nothing is committed.
     */
    static void removeStoredSettings(TreeNode root) {
        root.attrs().removeAttribute("_sort_by_index");
        root.attrs().removeAttribute("_sort_by_locations");
        root.attrs().removeAttribute("_separate_types_in_sort");
        root.attrs().setConstAttribute(PREFERENCE_REPLS,
                new ListValue(AttributeType.STRING, new ArrayList<Object>()), Flag.HIDDEN);
        root.attrs().removeAttribute("_defRefName");
    }

    @Override
    protected void performDefaults() {
        if (nodeToStore != null) {
            removeStoredSettings(nodeToStore);

            nodeToStore.commitAttributes();

            TraceabilityDataSource.setRevertNames(nodeToStore.getTreeDB(), getNamesAcronyms(nodeToStore.getTreeDB()));
        }
        repl.getTable().removeAll();
        repl.refresh();
        torename.setText("");
        replacement.setText("");
        defRefName.setText(nodeToStore.getTreeDB().getDefReferenceName());
        button.setEnabled(false);
        replacementMap.clear();
        nodeToStore.getTreeDB().textIsSimple = true;
        super.performDefaults();
    }

    public static void setGlobalRenames(Map<String, String> referenceAcronyms) {
        // Keeps the passed map itself rather than a copy, so later changes to that map are seen by
        // every page.
        globalRenames = referenceAcronyms;
    }

}
