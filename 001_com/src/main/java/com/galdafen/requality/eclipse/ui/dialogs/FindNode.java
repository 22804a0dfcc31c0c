/*
 * Implements a non-modal search dialog that finds tree nodes either by path or by an attribute
 * test, then steps through the matches one at a time with "<<" and ">>", making each match the
 * active selection. The first navigation press after any change builds the match array from the
 * current scope and sorts it. Later presses only move the cursor in `pos`. Any edit to the inputs,
 * a tab switch or an outside selection change clears the array, so the next press searches again.
 * The selection listener is attached when the dialog area is built and detached on close.
 */
package com.galdafen.requality.eclipse.ui.dialogs;

import com.galdafen.requality.core.EventSource;
import com.galdafen.requality.core.ResManager;
import com.galdafen.requality.core.SortingSettings;
import com.galdafen.requality.core.TreeDB;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.core.TreeNodeComparator;
import com.galdafen.requality.core.attribute.AttributeType;
import com.galdafen.requality.core.attribute.SystemNames;
import com.galdafen.requality.core.attribute.TypedValue;
import com.galdafen.requality.core.operations.mass.NodeSearch;
import com.galdafen.requality.core.search.AttributeOperator;
import com.galdafen.requality.core.search.SearchMethod;
import com.galdafen.requality.core.search.SearchRequest;
import com.galdafen.requality.core.selection.IUIStateChangeListener;
import com.galdafen.requality.core.selection.SelectionManager;
import com.galdafen.requality.eclipse.core.EclipseTracker;
import com.galdafen.requality.eclipse.ui.cnf.RequalityCNF;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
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
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;

public class FindNode extends Dialog {
    private static String TITLE = "Search Node";
    private static String LBL_FIND = "Search Node:";
    private static String LBL_SB = "Search By:";
    private static String LBL_PATH = "Path:";
    private static String LBL_ANAME = "Attribute name:";
    private Text path;
    private Text aname;
    private Text aval;
    private TabItem tab1;
    private TabItem tab2;
    private TabFolder folder;
    private Combo aop;

    /**
     * Maps the combo index back to the enum constant; this works because the combo items were
     * added in `AttributeOperator.values()` order. Returns null when nothing is selected.
     */
    private AttributeOperator getAO() {
        int c = aop.getSelectionIndex();
        AttributeOperator ao = null;
        if (c > -1) {
            ao = AttributeOperator.values()[aop.getSelectionIndex()];
        }
        return ao;
    }

    /**
     * Cached, sorted search results; null means stale, and the next navigation press rebuilds
     * them. `pos` is the cursor into this array.
     */
    private TreeNode[] ns = null;
    int pos = 0;
    RequalityCNF cnf;

    /**
     * Resets the cache so the next "<<" or ">>" runs a fresh search with the current inputs and
     * scope.
     */
    private void clearNodes() {
        ns = null;
        pos = 0;
    }

    public FindNode(Shell parentShell, RequalityCNF c) {
        super(parentShell);
        // A bordered, titled, closable shell, so the dialog gets no resize or maximize controls.
        setShellStyle(SWT.BORDER | SWT.TITLE | SWT.CLOSE);
        cnf = c;
    }

    @Override
    public boolean close() {
        try {
            return super.close();
        } finally {
            // Runs in `finally` so the selection listener is detached even if the superclass close
            // throws.
            SelectionManager.getOne().removeChangeListener(EventSource.GENERAL, list);
        }
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        getShell().setText(TITLE);
        Composite comp1 = new Composite(parent, SWT.NONE);
        comp1.setLayout(new GridLayout(1, true));
        comp1.setLayoutData(new GridData(GridData.FILL_BOTH));
        Label l = new Label(comp1, SWT.NONE);
        l.setText(LBL_SB);
        folder = new TabFolder(comp1, SWT.NONE);
        folder.setLayoutData(new GridData(GridData.FILL_BOTH));
        folder.setLayout(new GridLayout(1, true));
        folder.addSelectionListener(new SelectionListener() {
            public void widgetDefaultSelected(SelectionEvent e) {
            }

            public void widgetSelected(SelectionEvent e) {
                // The two tabs pick different search methods, so switching tabs discards results
                // from the other one.
                clearNodes();
            }
        });
        tab1 = new TabItem(folder, SWT.NONE);
        tab1.setText("By path");
        Composite c = new Composite(folder, SWT.NONE);
        c.setLayout(new GridLayout(2, false));
        c.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        Label l2 = new Label(c, SWT.NONE);
        l2.setText(LBL_PATH);
        path = new Text(c, SWT.NONE);
        path.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        path.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent e) {
                clearNodes();
            }
        });
        tab1.setControl(c);
        tab2 = new TabItem(folder, SWT.NONE);
        tab2.setText("By attributes");
        Composite c2 = new Composite(folder, SWT.NONE);
        c2.setLayout(new GridLayout(3, false));
        c2.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        Label l3 = new Label(c2, SWT.NONE);
        l3.setText(LBL_ANAME);
        final Combo anames = new Combo(c2, SWT.READ_ONLY);
        // The name combo only fills the `aname` text. Searching reads `aname`, so a typed name
        // that is not in the list also works.
        initANames(anames, cnf);
        anames.setText("...");
        anames.addSelectionListener(new SelectionListener() {
            public void widgetDefaultSelected(SelectionEvent e) {
            }

            public void widgetSelected(SelectionEvent e) {
                aname.setText(anames.getText());
            }
        });
        aname = new Text(c2, SWT.NONE);
        aname.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        aname.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent e) {
                clearNodes();
            }
        });
        anames.select(0);
        Label l4 = new Label(c2, SWT.NONE);
        l4.setText("Method:");
        aop = new Combo(c2, SWT.READ_ONLY);
        GridData gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.horizontalSpan = 2;
        aop.setLayoutData(gd);
        for (AttributeOperator sm : AttributeOperator.values()) {
            aop.add(sm.name());
        }
        // Selecting the first operator up front means `getAO` has a selection to return when a
        // search starts.
        aop.select(0);
        aop.addSelectionListener(new SelectionListener() {
            public void widgetDefaultSelected(SelectionEvent e) {
            }

            public void widgetSelected(SelectionEvent e) {
                clearNodes();
                int i = aop.getSelectionIndex();
                AttributeOperator ao = null;
                if (i > -1) {
                    ao = AttributeOperator.values()[aop.getSelectionIndex()];
                }
                // Re-enabled first, then disabled only for EMPTY and NOT_EMPTY, which take no
                // sample value.
                aval.setEnabled(true);
                if (ao == AttributeOperator.NOT_EMPTY || ao == AttributeOperator.EMPTY) {
                    aval.setEnabled(false);
                }
            }
        });
        Label l5 = new Label(c2, SWT.NONE);
        l5.setText("Value:");
        aval = new Text(c2, SWT.NONE);
        aval.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent e) {
                clearNodes();
            }
        });
        gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.horizontalSpan = 2;
        aval.setLayoutData(gd);
        tab2.setControl(c2);
        // From here on, a selection change made elsewhere clears the cached results, because the
        // search scope depends on the current selection.
        SelectionManager.getOne().addChangeListener(EventSource.GENERAL, this.list);
        return parent;
    }

    /**
     * Fills the combo with the visible system attribute names.
     */
    private void initANames(Combo c, RequalityCNF cnf) {
        for (String s : SystemNames.getVisSysNames()) {
            c.add(s);
        }
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        createButton(parent, IDialogConstants.CANCEL_ID, "Close", false);
        // An invisible button used only as a spacer between Close and the navigation buttons.
        Button spaceButton = createButton(parent, IDialogConstants.NO_ID, "", false);
        spaceButton.setVisible(false);
        createButton(parent, IDialogConstants.CLIENT_ID + 1, "<<", false);
        // ">>" is the default button, so pressing Enter steps to the next match.
        createButton(parent, IDialogConstants.CLIENT_ID + 2, ">>", true);
    }

    @Override
    protected void buttonPressed(int buttonId) {
        // Cancel ("Close") closes the dialog inside the superclass call, which leaves the shell
        // null; the early return stops navigation from touching disposed widgets.
        super.buttonPressed(buttonId);
        if (getShell() == null) {
            return;
        }
        saveTextToCombo();
        // Detached while the selection is set, so the dialog's own `setActiveNodes` call cannot
        // clear `ns` and `pos` through the listener. It is re-attached at the end of the method.
        SelectionManager.getOne().removeChangeListener(EventSource.GENERAL, list);
        if (IDialogConstants.CLIENT_ID + 1 == buttonId) {
            initNodesSet();
            // After a fresh search `pos` is -1, so "<<" gives -2, which wraps to the last match.
            // With 3 matches, pos becomes 2.
            pos--;
            if (pos < 0) {
                pos = ns.length - 1;
            }
            // Covers an empty result: `ns.length - 1` is -1, so `pos` is clamped to 0, and
            // `setSel` then returns without selecting.
            if (pos < 0) {
                pos = 0;
            }
            setSel(pos);
        }
        if (IDialogConstants.CLIENT_ID + 2 == buttonId) {
            initNodesSet();
            // After a fresh search `pos` is -1, so the first ">>" lands on index 0. Moving past
            // the end wraps back to 0.
            pos++;
            if (pos >= ns.length) {
                pos = 0;
            }
            setSel(pos);
        }
        SelectionManager.getOne().addChangeListener(EventSource.GENERAL, this.list);

    }

    private void setSel(int position) {
        Map<String, List<TreeNode>> selm = new HashMap<String, List<TreeNode>>();
        // Guards the empty-result case, where `pos` is 0 and the length is 0.
        if (position >= this.ns.length) {
            return;
        }
        TreeNode nd = ns[position];
        if (nd != null) {
            // The selection map is keyed by node type and holds a single-node list. The same map
            // is passed as both arguments.
            selm.put(nd.getType(), new ArrayList<TreeNode>());
            selm.get(nd.getType()).add(nd);
        }
        SelectionManager.getOne().setActiveNodes(selm, selm, EventSource.GENERAL);
    }

    private void saveTextToCombo() {
    }

    private void initNodesSet() {
        // Reuses cached results until something clears them; only a rebuild resets `pos` to -1.
        if (ns != null) {
            return;
        }
        pos = -1;
        // Tab index 0 is "By path"; any later tab searches by attribute.
        SearchMethod sm = (folder.getSelectionIndex() > 0) ? SearchMethod.BY_ATTRIBUTE : SearchMethod.BY_PATH;
        Map<String, TypedValue> params = new HashMap<String, TypedValue>();
        if (sm == SearchMethod.BY_PATH) {
            params.put("path", new TypedValue(AttributeType.STRING, path.getText()));
        } else {
            params.put("sample", new TypedValue(AttributeType.STRING, aval.getText()));
            params.put("op", new TypedValue(AttributeType.STRING, getAO().name()));
            params.put("key", new TypedValue(AttributeType.STRING, aname.getText()));
            // If the typed name maps to a system attribute name, that name replaces the typed text
            // as the search key.
            String sn = SystemNames.getSysName(aname.getText());
            if (sn != null) {
                params.put("key", new TypedValue(AttributeType.STRING, sn));
            }
        }
        SearchRequest sr = new SearchRequest(sm, params);
        NodeSearch nsh = new NodeSearch(sr);
        List<TreeNode> found = new LinkedList<TreeNode>();
        // resolve scope
        List<Object> sel = RequalityCNF.getSelectedObj();
        // With nothing selected, every loaded tree is searched from its root. Otherwise only the
        // selected projects' trees and the selected nodes' subtrees are searched, and other
        // selected objects are ignored.
        if ((sel == null) || sel.isEmpty()) {
            for (TreeDB db : ResManager.getManager().getTreeDBs()) {
                nsh.execute(db.getRootNode());
                found.addAll(nsh.getMatches());
            }
        } else {
            for (Iterator iterator = sel.iterator(); iterator.hasNext();) {
                Object o = iterator.next();
                if (o instanceof IProject) {
                    IProject p = (IProject) o;
                    TreeDB db = EclipseTracker.getTracker().getTree(p);
                    // The same `NodeSearch` runs once per scope root, and its matches are
                    // collected right after each run.
                    nsh.execute(db.getRootNode());
                    found.addAll(nsh.getMatches());
                } else if (o instanceof TreeNode) {
                    nsh.execute((TreeNode) o);
                    found.addAll(nsh.getMatches());
                }
            }
        }
        ns = found.toArray(new TreeNode[0]);
        // Matches are sorted by index, not by discovery order, so stepping follows that sort order
        // across all scopes.
        Arrays.sort(ns, TreeNodeComparator.getGComparator(SortingSettings.init(SortingSettings.SortingMethod.BY_INDEX, false)));
    }

    private IUIStateChangeListener list = new IUIStateChangeListener() {
        public void newActiveNodes(List<TreeNode> actnds) {
            ns = null;
            clearNodes();
        }
    };

}
