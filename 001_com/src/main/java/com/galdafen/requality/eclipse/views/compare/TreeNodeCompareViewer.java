/*
 * Shows two stored node versions side by side in a compare editor and highlights the attributes
 * that differ. The compare framework calls createControls once, then the resize hooks to place the
 * panes, then updateContent for each input. updateContent reads each side's text and rebuilds a
 * TreeNode from it in a fresh in-memory TreeDB. It shows each node in an ElementViewPanel with its
 * version. Finally markDifference colours attributes that are present on one side only or whose
 * values are unequal. The ancestor pane holds only a fixed label.
 */
package com.galdafen.requality.eclipse.views.compare;

import com.galdafen.requality.core.ChangesSet;
import com.galdafen.requality.core.MemoryStorage;
import com.galdafen.requality.core.NodeMapper;
import com.galdafen.requality.core.TreeDB;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.core.attribute.AttributeDefinition;
import com.galdafen.requality.core.attribute.AttributeModification;
import com.galdafen.requality.core.descriptors.NodeTypeDescriptor;
import com.galdafen.requality.eclipse.RequalityPlugin;
import com.galdafen.requality.eclipse.core.ResourceStorage;
import com.galdafen.requality.eclipse.storageformatversion.LegalicyNodeMapper;
import com.galdafen.requality.eclipse.views.properties.ElementViewPanel;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.UUID;

import org.eclipse.compare.CompareConfiguration;
import org.eclipse.compare.IStreamContentAccessor;
import org.eclipse.compare.ResourceNode;
import org.eclipse.compare.contentmergeviewer.ContentMergeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.json.JSONException;

public class TreeNodeCompareViewer extends ContentMergeViewer {

    /**
     * Ancestor pane. It holds only a static label and is shown by handleResizeAncestor when it is
     * given width.
     */
    Composite canc;

    Composite lc;

    Composite rc;

    /**
     * Panels for the left and right node; updateContent hides each one until its side loads.
     */
    ElementViewPanel left;

    ElementViewPanel right;

    /**
     * Version captions above each panel. They read "Version: NONE" until a node loads.
     */
    Label leftv;
    Label rightv;

    public TreeNodeCompareViewer(Composite parent, int style, CompareConfiguration configuration) {
        // Borrows the text merge viewer's resource bundle for its strings.
        super(style, ResourceBundle.getBundle("org.eclipse.compare.contentmergeviewer.TextMergeViewerResources"), configuration);
        buildControl(parent);
        String title = "Requality TreeNode Compare";
        // Stores the title under the control data key that the compare UI reads for the viewer
        // title.
        getControl().setData("org.eclipse.compare.CompareUI.CompareViewerTitle", title);
    }

    public TreeNodeCompareViewer(Composite parent, CompareConfiguration configuration) {
        this(parent, SWT.NULL, configuration);
    }

    @Override
    protected void createControls(Composite composite) {
        canc = new Composite(composite, SWT.NO_FOCUS);
        Label l = new Label(canc, SWT.NONE);
        l.setText("Test");

        lc = new Composite(composite, SWT.NO_FOCUS);
        lc.setLayout(new GridLayout(1, false));
        leftv = new Label(lc, SWT.NONE);
        leftv.setLayoutData(new GridData(GridData.GRAB_HORIZONTAL));

        left = new ElementViewPanel(lc, 1, true);

        rc = new Composite(composite, SWT.NO_FOCUS);
        rc.setLayout(new GridLayout(1, false));
        rightv = new Label(rc, SWT.NONE);
        rightv.setLayoutData(new GridData(GridData.GRAB_HORIZONTAL));
        right = new ElementViewPanel(rc, 1, true);
    }

    @Override
    protected void handleResizeAncestor(int x, int y, int width, int height) {
        // The ancestor pane is shown only when the framework gives it a positive width.
        if (width > 0) {
            canc.setVisible(true);
            canc.setBounds(x, y, width, height);
        } else
            canc.setVisible(false);

    }

    @Override
    protected void handleResizeLeftRight(int x, int y, int leftWidth, int centerWidth, int rightWidth, int height) {
        lc.setBounds(x, y, leftWidth, height);

        // The right pane starts after the left pane and the centre gutter; for example, x 0, left
        // 300 and centre 10 place it at 310.
        rc.setBounds(x + leftWidth + centerWidth, y, rightWidth, height);
    }

    @Override
    protected void updateContent(Object ancestor, Object left, Object right) {
        // Resets captions and highlight colours first, so nothing from the previous input remains
        // when a side is missing or fails to load.
        leftv.setText("Version: NONE");
        rightv.setText("Version: NONE");
        this.left.resetColors();
        this.right.resetColors();
        // Each input must be an IStreamContentAccessor or null. A null side is left hidden.
        IStreamContentAccessor lte = (IStreamContentAccessor) left;
        String name1 = gatherNameNoJson(left);
        String name2 = gatherNameNoJson(right);
        IStreamContentAccessor rte = (IStreamContentAccessor) right;
        String lc = null;
        if (lte != null) {
            lc = ResourceStorage.readFile(lte);
        }

        String rc = null;
        if (rte != null) {
            rc = ResourceStorage.readFile(rte);
        }
        // Both sides load into one fresh in-memory TreeDB. The plugin's additional node types are
        // registered on it so that each node's _type can be resolved to its class.
        TreeDB db = TreeDB.load(new MemoryStorage());
        Map<String, NodeTypeDescriptor> nts = RequalityPlugin.getAdditionalTypes();
        for (String name:RequalityPlugin.getAdditionalTypes().keySet()) {
            db.addNodeType(name, nts.get(name).getClazz());
        }
        TreeNode l = null, r = null;
        this.left.setVisible(false);
        if (lte != null) {
            try {
                l = loadTreeNode(db, lc, name1);
                // The panel is shown even when loadTreeNode returns null; only the version caption
                // waits for a real node.
                this.left.setVisible(true);
                this.left.setTreeNode(l);
                // The version is shown only when loadTreeNode returned a node.
                if (l != null)
                    leftv.setText("Version: " + l.getNodeVersion());
            } catch (JSONException e) {
                // A parse error leaves the panel hidden and is only printed.
                e.printStackTrace();
            }
        }
        this.right.setVisible(false);
        if (rte != null) {
            try {
                r = loadTreeNode(db, rc, name2);
                this.right.setVisible(true);
                this.right.setTreeNode(r);
                if (r != null)
                    rightv.setText("Version: " + r.getNodeVersion());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        markDifference(l, r);
    }

    /**
     * Marks differences only when both sides loaded. It compares the _id first, then every
     * attribute key found on either side, using equals.
     */
    private void markDifference(TreeNode l, TreeNode r) {
        if(l == null || r == null) {
            return;
        }
        markIfChange("_id",l.getId(),r.getId());
        Set<String> keys = new HashSet<>();
        keys.addAll(l.attrs().getAllAttributeKeys());
        keys.addAll(r.attrs().getAllAttributeKeys());
        for (String s:keys) {
            Object o1 = l.attrs().getAttributeValue(s);
            Object o2 = r.attrs().getAttributeValue(s);
            markIfChange(s,o1,o2);
        }
    }

    /**
     * Two nulls count as equal. A value only on the left marks the left attribute ADD, and a value
     * only on the right marks the right one REMOVE. Two unequal values mark both sides MODIFY.
     */
    private void markIfChange(String k, Object v1, Object v2) {
        if(v1==null) {
            if (v2==null) {
                return;
            }
            markChange(k,null,AttributeModification.REMOVE);
        } else
        if (v2==null) {
            markChange(k,AttributeModification.ADD,null);
        } else
        if (!v1.equals(v2)) {
            markChange(k,AttributeModification.MODIFY,AttributeModification.MODIFY);
        }
    }

    /**
     * A null modification leaves that side unmarked.
     */
    private void markChange(String k, AttributeModification leftMod, AttributeModification rightMod) {
        if (leftMod!=null) {
            left.markAttribute(k, leftMod);
        }
        if (rightMod!=null) {
            right.markAttribute(k, rightMod);
        }
    }

    /**
     * Drops a trailing .json in any letter case; for example, "Node.JSON" becomes "Node". The
     * result is the id passed to loadTreeNode.
     */
    private String gatherNameNoJson(Object o) {
        String n = gatherName(o);
        if (n.toLowerCase().endsWith(".json")) {
            return n.substring(0,n.length() - 5);
        }
        return n;
    }

    /**
     * Uses ResourceNode.getName when it can, otherwise a public getName found by reflection, and
     * falls back to toString if that call fails. A null input gives an empty string.
     */
    private String gatherName(Object o) {
        if (o instanceof ResourceNode) {
            return ((ResourceNode)o).getName();
        }
        if (o==null) return "";
        try {
            Method m = o.getClass().getMethod("getName");
            if (m!=null) return (String)m.invoke(o);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        return o.toString();
    }

    /**
     * Rebuilds a node from its stored text. It reads the UUID, then the attributes with
     * NodeMapper, falling back to LegalicyNodeMapper when NodeMapper finds none. It returns null
     * if neither gives a map or the node cannot be constructed.
     */
    private TreeNode loadTreeNode(TreeDB db, String text, String id) throws JSONException {
        UUID uid = NodeMapper.getUUId(text);
        Map<String, AttributeDefinition> now = NodeMapper.getAttributes(uid, text);
        if ((now==null)||now.isEmpty())
            now = LegalicyNodeMapper.getAttributes(uid, text);
        if (now == null)
            return null;
        // The _id attribute is formed from the UUID and the name passed in, and replaces any
        // stored _id.
        now.put("_id", TreeNode.formIdAttribute(uid, id));
        TreeNode tn = null;
        try {
            // The class registered for the _type value must have a public (TreeDB, UUID)
            // constructor. Any reflection failure is printed and leaves tn null.
            tn = (TreeNode) db.getNodeType(now.get("_type").getRawValue().getValue().toString()).getTypeClass().getConstructor(TreeDB.class, UUID.class).newInstance(db, uid);
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }catch (SecurityException e) {
            e.printStackTrace();
        }
        if (tn == null)
            return null;
        // The loaded map goes to the node's attributes as a change set naming every key, and
        // TreeDB.addAttrsRec is then run on those attributes.
        tn.attrs().setChanged(new ChangesSet<>(new HashSet(now.keySet()), null, null, null, now, null));
        TreeDB.addAttrsRec(tn.attrs());
        // the node made outside the tree gets its id only through setId
        tn.setId(id);
        return tn;
    }

    @Override
    protected void copy(boolean leftToRight) {
    }

    @Override
    protected byte[] getContents(boolean left) {
        return null;
    }

}
