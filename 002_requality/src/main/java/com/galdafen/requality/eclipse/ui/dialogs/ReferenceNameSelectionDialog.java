/*
 * Lists the distinct keys of non-empty REFERENCE attributes found in the Requirement subtree of a
 * TreeDB, plus a "~Use all references~" entry. The dialog remembers the selected keys per TreeDB
 * in a static map shared across instances. The content provider rebuilds attrMap, which maps each
 * key to one Attribute, whenever it is given the TreeDB. createDialogArea then reselects the
 * stored keys that still exist in attrMap. The selection listener stores the chosen keys, or drops
 * the db's entry when the "use all" item is selected. getSavedState and restoreSavedState let
 * callers take a snapshot of that map and replace it.
 */
package com.galdafen.requality.eclipse.ui.dialogs;

import com.galdafen.requality.core.TreeDB;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.core.attribute.Attribute;
import com.galdafen.requality.core.attribute.AttributeType;
import com.galdafen.requality.eclipse.ui.cnf.RequalitySorter;
import com.galdafen.requality.nodetypes.Requirement;
import com.galdafen.requality.tools.DeepFirstTreeWalker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class ReferenceNameSelectionDialog extends Dialog {

    /**
     * tree database - storage for all requality tree nodes
     */
    protected TreeDB db;
    /**
     * Viewer of requirements database
     */
    private TreeViewer nodeTree = null;

    /**
     * Null until getElements runs; maps each reference key to one Attribute with that key so saved
     * names can be turned back into tree elements.
     */
    private Map<String, Object> attrMap;

    /**
     * Static so saved selections outlive the dialog. A missing entry for a TreeDB means the last
     * selection included the "use all" item.
     */
    private static Map<TreeDB, String[]> attrSel = new HashMap<TreeDB, String[]>();


    public ReferenceNameSelectionDialog(TreeDB tn, Shell shell) {
        super(shell);
        db = tn;
    }

    @Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        shell.setText("Select reference name(s)");
    }

    /**
     * Get label provider for tree.
     *
     * @return label provider.
     */
    protected ILabelProvider getLabelProvider() {
        return new ILabelProvider() {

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
            public String getText(Object element) {
                // Attributes are labelled by key, matching the one-element-per-key content.
                if (element instanceof Attribute) {
                    return ((Attribute) element).getKey();
                }
                return element.toString();
            }

            @Override
            public Image getImage(Object element) {
                return null;
            }
        };
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        parent.setLayout(new GridLayout(1, true));
            Composite container = new Composite(parent, SWT.NONE);
            GridData gd = new GridData(GridData.FILL_BOTH);
            gd.heightHint = 350;
            gd.widthHint = 100;
            container.setLayoutData(gd);
            GridLayout layout = new GridLayout();
            container.setLayout(layout);
            layout.verticalSpacing = 9;
            gd = new GridData(GridData.FILL_BOTH);
            nodeTree = new TreeViewer(container, SWT.MULTI);
            nodeTree.getControl().setLayoutData(gd);
            nodeTree.setLabelProvider(getLabelProvider());
            nodeTree.setAutoExpandLevel(2);
            nodeTree.setComparator(new RequalitySorter());
            // setInput makes the viewer call getElements, which fills attrMap before the restore
            // check below.
            if (db != null) {
                nodeTree.setContentProvider(getContentProvider());
                nodeTree.setInput(db);
                if (attrSel.containsKey(db) && attrMap != null) {
                    List<Object> tosel = new ArrayList<Object>();
                    // Saved names that are no longer present in attrMap are skipped.
                    for (String s : attrSel.get(db))
                        if (attrMap.containsKey(s)) tosel.add(attrMap.get(s));
                    nodeTree.setSelection(new StructuredSelection(tosel.toArray()));
                }
            } else {
                nodeTree.setContentProvider(getContentProvider());
            }
        nodeTree.addSelectionChangedListener(new ISelectionChangedListener() {
            @Override
            public void selectionChanged(SelectionChangedEvent event) {
                StructuredSelection ss = (StructuredSelection) nodeTree.getSelection();
                // An empty selection leaves the stored state untouched.
                if (ss.isEmpty()) return;
                Iterator<Object> i = ss.iterator();
                List<String> ts = new ArrayList<String>();
                boolean clear = false;
                while (i.hasNext()) {
                    Object o = i.next();
                    // The loop stops at the first non-Attribute element (the "use all" string), so
                    // a mix of references and that entry counts as "use all" and clears the db's
                    // entry.
                    if (o instanceof Attribute) {
                        ts.add(((Attribute) o).getKey());
                    } else {
                        clear = true;
                        break;
                    }
                }
                if (clear) {
                    if (attrSel.containsKey(db)) attrSel.remove(db);
                } else {
                    attrSel.put(db, ts.toArray(new String[0]));
                }
            }
        });
        return container;
    }


    /**
     * Get content provider for tree.
     *
     * @return content provider.
     */
    protected ITreeContentProvider getContentProvider() {
        return new ITreeContentProvider() {

            @Override
            public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
            }

            @Override
            public void dispose() {
            }

            @Override
            public boolean hasChildren(Object element) {
                // Only TreeNode elements report children; the listed Attributes and the string are
                // leaves.
                return element instanceof TreeNode;
            }

            @Override
            public Object getParent(Object element) {
                if (element instanceof Attribute) return db;
                return null;
            }

            @Override
            public Object[] getElements(Object inputElement) {
                if (inputElement instanceof TreeDB) {
                    // A fresh map on each call keeps keys from a previous input out of it.
                    attrMap = new HashMap<String, Object>();

                    // Nodes are collected into a HashSet, so when several nodes share a key,
                    // HashSet iteration order decides which Attribute represents that key.
                    Set<TreeNode> nodes = new HashSet<TreeNode>();
                    DeepFirstTreeWalker dftw = new DeepFirstTreeWalker(db.getNode(Requirement.getTypeRootQId()));
                    Iterator<TreeNode> it = dftw.iterator();
                    while (it.hasNext()) {
                        nodes.add(it.next());
                    }
                    for (TreeNode n : nodes) {
                        for (Attribute a : n.getAttributes().values()) {
                            // Keeps the first REFERENCE attribute per key whose value is not empty
                            // after newlines are removed and the string is trimmed.
                            if (a.getResultType().equals(AttributeType.REFERENCE) &&
                                    (!attrMap.containsKey(a.getKey())) &&
                                    (!a.getValue().toString().replace("\n", "").trim().
                                            equals("")))
                                attrMap.put(a.getKey(), a);
                        }
                    }
                    // The array is one slot longer than the map. For example, with 3 keys the
                    // values fill indexes 0 to 2 and index 3 receives the "use all" string.
                    Object[] ret = attrMap.values().
                            toArray(new Object[attrMap.size() + 1]);
                    ret[ret.length - 1] = "~Use all references~";
                    return ret;
                }
                // Any input other than a TreeDB yields null.
                return null;
            }

            @Override
            public Object[] getChildren(Object parentElement) {
                // Children are computed the same way as the top-level elements, so only a TreeDB
                // yields any.
                return getElements(parentElement);
            }


        };
    }

    /**
     * Copies the map and clones each key array, so later selections do not change the snapshot;
     * the TreeDB keys themselves are shared.
     */
    public static Map<TreeDB, String[]> getSavedState() {
        Map<TreeDB, String[]> ret = new HashMap<TreeDB, String[]>();
        for (TreeDB d : attrSel.keySet()) {
            ret.put(d, attrSel.get(d).clone());
        }
        return ret;
    }

    /**
     * Installs the given map itself rather than a copy, so later selections modify the caller's
     * map.
     */
    public static void restoreSavedState(Map<TreeDB, String[]> back) {
        attrSel = back;
    }
}
