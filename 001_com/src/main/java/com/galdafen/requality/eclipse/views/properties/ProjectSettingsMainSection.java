/*
 * Provides a tabbed property section for a project's root node, with an attribute panel for its
 * non-internal attributes and a button that turns one attribute's values into an enum definition.
 * The button walks the tree to offer candidate attribute names and opens EnumDefExtractDialog.
 * Then, inside one transaction, it stores a new enum definition on the root and rewrites each
 * matching attribute as an applied value of that definition. setTreeNode must run before the
 * button is used, because it sets selectedRoot.
 */
package com.galdafen.requality.eclipse.views.properties;

import com.galdafen.requality.core.ChangesSet;
import com.galdafen.requality.core.IAttributeFilter;
import com.galdafen.requality.core.TreeDB;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.core.attribute.AppliedEnumValue;
import com.galdafen.requality.core.attribute.Attribute;
import com.galdafen.requality.core.attribute.AttributeDefinition;
import com.galdafen.requality.core.attribute.AttributeType;
import com.galdafen.requality.core.attribute.EnumDefinitionValue;
import com.galdafen.requality.core.attribute.valueproviders.ConstValueProvider;
import com.galdafen.requality.eclipse.ui.dialogs.EnumDefExtractDialog;
import com.galdafen.requality.tools.DeepFirstTreeWalker;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetPage;

public class ProjectSettingsMainSection extends TreeNodePropertiesTab {

    private AttributesPanel attrPanel;
    private Button enumDefFromAttr;
    private static String TEXT_ENUM_FROM_ATTR = "Extract enum definition from attributes";
    public static IAttributeFilter filter = new IAttributeFilter() {
        @Override
        public boolean filter(Attribute a) {
            return !a.getKey().startsWith("_") && !a.getKey().startsWith("@");
        }
    };
    /**
     * Node given to setTreeNode; it is the root of every walk the extraction button makes.
     */
    private TreeNode selectedRoot;

    /**
     * Tested on the inherited node field; when it is true, setTreeNode disables the attribute
     * panel.
     */
    private boolean isData() {
        return "ReportData".equals(node.getType());
    }

    @Override
    protected void setTreeNode(TreeNode node) {
        selectedRoot = node;
        attrPanel.setNode(node);
        attrPanel.setEnabled(!isData());
    }

    @Override
    public void createControls(final Composite parent, TabbedPropertySheetPage aTabbedPropertySheetPage) {
        super.createControls(parent, aTabbedPropertySheetPage);
        parent.setLayout(new GridLayout(2, false));
        parent.setLayoutData(new GridData(GridData.FILL_BOTH));

        Composite buttons = new Composite(parent, SWT.NONE);
        buttons.setLayout(new FillLayout());

        enumDefFromAttr = new Button(buttons, SWT.NONE);
        enumDefFromAttr.setText(TEXT_ENUM_FROM_ATTR);
        // Runs on mouse press. The first walk gathers, as the dialog's choices, each key under
        // selectedRoot that the dialog's filter accepts.
        enumDefFromAttr.addListener(SWT.MouseDown, new Listener() {
            public void handleEvent(Event event) {
                TreeDB db = selectedRoot.getTreeDB();
                DeepFirstTreeWalker walker = new DeepFirstTreeWalker(selectedRoot, true, true, false);
                Iterator<TreeNode> iter = walker.iterator();
                Set<String> names = new HashSet<>();
                while (iter.hasNext()) {
                    TreeNode node = iter.next();
                    for (Attribute a : node.attrs()) {
                        if (EnumDefExtractDialog.filter.filter(a)) {
                            names.add(a.getKey());
                        }
                    }
                }
                EnumDefExtractDialog d = new EnumDefExtractDialog(parent.getShell(), db, names);
                if (d.open() == Window.OK) {
                    // The dialog result holds the attribute name at index 0 and the new definition
                    // name at index 1.
                    String[] res = d.getResult();
                    String defName = res[1];
                    String attrName = res[0];
                    // Nothing is changed unless the transaction starts; otherwise the dialog
                    // result is dropped.
                    if (db.startTransaction("Create enum definition '" + defName + "'")) {
                        EnumDefinitionValue edv = new EnumDefinitionValue(AttributeType.STRING, new ArrayList<com.galdafen.requality.core.attribute.EnumValue>());

                        // collect the distinct values of the attribute
                        walker = new DeepFirstTreeWalker(selectedRoot);
                        iter = walker.iterator();
                        Set<Object> vals = new HashSet<>();
                        while (iter.hasNext()) {
                            TreeNode node = iter.next();
                            Attribute a = node.attrs().getAttribute(attrName);
                            if (a != null && filter.filter(a) && a.getType() != AttributeType.RESOURCE
                                    && a.getType() != AttributeType.ENUM
                                    && a.getType() != AttributeType.ENUM_DEFINITION) {
                                // Values are collected as strings in a set, so 'High' found on
                                // three nodes becomes one enum value; resource, enum and
                                // enum-definition attributes are skipped.
                                vals.add(a.getValue().toString());
                            }
                        }
                        for (Object o : vals) {
                            edv.addEnumValue(o, null);
                        }

                        // The definition is stored and committed on the root before any node is
                        // converted.
                        selectedRoot.attrs().setConstAttribute(defName, edv, AttributeDefinition.detectFlags(defName));
                        selectedRoot.commitAttributes();

                        // convert the attribute values to the new enum
                        iter = walker.iterator();
                        while (iter.hasNext()) {
                            TreeNode node = iter.next();
                            Attribute a = node.attrs().getAttribute(attrName);
                            // Conversion selects attributes with the dialog's filter, whereas
                            // value collection above used the section filter plus the type checks.
                            if (a != null && EnumDefExtractDialog.filter.filter(a)) {
                                // Every value is turned into text the same way, then wrapped as an
                                // AppliedEnumValue that names defName, keeping the attribute's
                                // origin, availability and flags.
                                String val = Attribute.valueToString(node.attrs(), a.getType(), a.getValue());
                                node.attrs().setAttribute(
                                        new AttributeDefinition(a.getOrigin(), attrName, a.getAvailability(),
                                                new ConstValueProvider(AttributeType.ENUM, new AppliedEnumValue(val,
                                                        null, edv.getType(), defName)), a.getDefinition().getFlags()));
                                node.commitAttributes();
                            }
                        }

                        // Closes the transaction opened above once every node has been converted.
                        db.commit();
                    }
                }
            }
        });

        Composite panelmid = new Composite(parent, SWT.NONE);
        GridData gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.horizontalSpan = 2;
        panelmid.setLayoutData(gd);
        GridLayout gl = new GridLayout(5, false);
        gl.verticalSpacing = 0;
        gl.horizontalSpacing = 0;
        panelmid.setLayout(gl);
        panelmid.setBackground(parent.getBackground());

        attrPanel = new AttributesPanel(parent, AttributesPanel.APanelWorkMode.GLOBAL);
        GridData data = new GridData(GridData.FILL_BOTH);
        data.horizontalSpan = 2;
        attrPanel.getControl().setLayoutData(data);
        attrPanel.getControl().setBackground(parent.getBackground());
        attrPanel.setAttributeFilter(filter);
    }

    @Override
    protected boolean affectedByAttribute(String a) {
        return true;
    }

    @Override
    public boolean requireUpdate(TreeNode source, ChangesSet<Attribute> what) {
        for (String s : what.getAll()) {
            if (!s.startsWith("_"))
                return true;
        }
        return false;
    }

}
