/*
 * Provides the main project-settings property tab. It shows an attribute panel for the selected
 * node and a button that turns a plain attribute into an enumeration. The button walks the
 * selected subtree depth-first to gather candidate attribute keys. It then asks the user through
 * EnumDefExtractDialog for the source attribute and the definition name. Inside one transaction it
 * stores an ENUM_DEFINITION attribute on the root and rewrites each matching node's attribute as
 * an applied enum value. setTreeNode must run before the button is pressed, because the handler
 * reads selectedRoot.
 */
package com.galdafen.requality.eclipse.views.properties;

import com.galdafen.requality.core.IAttributeFilter;
import com.galdafen.requality.core.TreeDB;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.core.attribute.AppliedEnumValue;
import com.galdafen.requality.core.attribute.Attribute;
import com.galdafen.requality.core.attribute.AttributeType;
import com.galdafen.requality.core.attribute.EnumDefinitionValue;
import com.galdafen.requality.eclipse.ui.dialogs.EnumDefExtractDialog;
import com.galdafen.requality.tools.DeepFirstTreeWalker;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.eclipse.jface.dialogs.TitleAreaDialog;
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

    private Button  enumDefFromAttr;

    private static String TEXT_ENUM_FROM_ATTR = "Extract enum definition from attributes";
    private static String TEXT_LIST_NODE_TEMPL = "List Elements templates";

    /**
     * Nodes of type ReportData are shown read-only, because setTreeNode disables the attribute
     * panel for them.
     */
    private boolean isData() {
    	return node.getType().equals("ReportData");
    }
    
    @Override
    protected void setTreeNode(TreeNode node) {
    	// selectedRoot is the subtree that the enum-extraction button walks later, and the
    	// attribute panel is pointed at the same node.
    	selectedRoot = node;
    	attrPanel.setNode(node);
    	attrPanel.setEnabled(!isData());
    }

    /**
     * Shared attribute filter that hides keys starting with "_" or "@": "_template_id" is rejected
     * while "priority" passes. It drives both the attribute panel and the value scan of the
     * extraction.
     */
    public static IAttributeFilter filter = new IAttributeFilter() {
		@Override
		public boolean filter(Attribute attribute) {
			if (attribute.getKey().startsWith("_") ||  //$NON-NLS-1$
            	attribute.getKey().startsWith("@"))    //$NON-NLS-1$
            	return false;
			return true;
		}
	};

	private TreeNode selectedRoot;
    
    
    
    @Override
    public void createControls(final Composite parent, TabbedPropertySheetPage aTabbedPropertySheetPage) {
        super.createControls(parent, aTabbedPropertySheetPage);

        parent.setLayout(new GridLayout(2, false));
        parent.setLayoutData(new GridData(GridData.FILL_BOTH));
        Composite buttons = new Composite(parent, SWT.NONE);
        buttons.setLayout(new FillLayout()); 
        
        enumDefFromAttr = new Button(buttons, SWT.NONE);
        enumDefFromAttr.setText(TEXT_ENUM_FROM_ATTR);
        enumDefFromAttr.addListener(SWT.MouseDown, new Listener() {
			@Override
			public void handleEvent(Event event) {

				TreeDB db = selectedRoot.getTreeDB();
				
				DeepFirstTreeWalker walker = new DeepFirstTreeWalker(selectedRoot);
				Iterator<TreeNode> iter = walker.iterator();
				// This is a set, so a key found on many nodes is offered in the dialog only once.
				Set<String> names = new HashSet<>();
				while (iter.hasNext()) {
					TreeNode node = iter.next();
					for (Attribute attribute : node.getAttributes().values()) {
						if (EnumDefExtractDialog.filter.filter(attribute)) 
							names.add(attribute.getKey());
					}
				}
				EnumDefExtractDialog dialog = new EnumDefExtractDialog(parent.getShell(), db, names);
				// The dialog result holds the source attribute name at index 0 and the new
				// definition name at index 1.
				if (dialog.open() == TitleAreaDialog.OK) {
					String [] res = dialog.getResult();
					String defName = res[1];
					String attrName = res[0];
					// If no transaction can be opened, nothing is written and the handler returns.
					if (!db.startTransaction("Create enum definition '" + defName + "'"))
						return;
					EnumDefinitionValue enumDefValue = new EnumDefinitionValue(AttributeType.STRING, new ArrayList<>());
					walker = new DeepFirstTreeWalker(selectedRoot);
					iter = walker.iterator();
					// Holds the distinct string forms of the source attribute across the subtree.
					// For values High, Low, High the definition gets two entries, in HashSet
					// iteration order.
					Set<Object> vals = new HashSet<>();
					while (iter.hasNext()) {
						TreeNode node = iter.next();
						Attribute attribute = node.getAttribute(attrName);
						if (attribute == null || !filter.filter(attribute))
							continue;
						// Values that are already resources, enums or enum definitions are not
						// turned into enum entries.
						if (attribute.getRawType() == AttributeType.RESOURCE ||
								attribute.getRawType() == AttributeType.ENUM ||
								attribute.getRawType() == AttributeType.ENUM_DEFINITION)
							continue;
						vals.add(attribute.getValue().toString());
					}
					for (Object value : vals) {
						enumDefValue.addEnumValue(value, null);
					}
					// The definition is stored on the selected root under the dialog's name and
					// saved before any node refers to it.
					Attribute enumDef = new Attribute(selectedRoot, AttributeType.ENUM_DEFINITION,
							defName, enumDefValue);
					selectedRoot.putAttribute(enumDef);
					selectedRoot.saveAttributes();
					
					
					// The second pass replaces each matching attribute with an ENUM of the same
					// key. The new value holds the old text and names the definition, and the old
					// attribute's availability is copied over.
					iter = walker.iterator();
					while (iter.hasNext()) {
						TreeNode node = iter.next();
						Attribute attribute = node.getAttribute(attrName);
						if (attribute == null || !EnumDefExtractDialog.filter.filter(attribute))
							continue;
						String val = attribute.getValue().toString();
						Attribute newAttr = new Attribute(node, AttributeType.ENUM, attrName,
								new AppliedEnumValue(val, null, enumDefValue.getType(), defName));
						newAttr.setAvailability(attribute.getAvailability());
						node.putAttribute(newAttr);
						node.saveAttributes();
					}
					
					// All writes of both passes are committed together.
					db.commit();
				}
			}
		});

        
        
        aTabbedPropertySheetPage.getWidgetFactory();

        Composite panelmid = new Composite(parent, SWT.NONE);
        GridData gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.horizontalSpan = 2;
        panelmid.setLayoutData(gd);
        GridLayout gl = new GridLayout(5, false);
        gl.verticalSpacing = 0;
        gl.horizontalSpacing = 0;
        panelmid.setLayout(gl);
        panelmid.setBackground(parent.getBackground());

        // The attribute panel runs in GLOBAL mode, spans both grid columns and hides internal keys
        // through the shared filter.
        attrPanel = new AttributesPanel(parent, AttributesPanel.APanelWorkMode.GLOBAL);
        GridData data = new GridData(GridData.FILL_BOTH);
        data.horizontalSpan = 2;
        attrPanel.getControl().setLayoutData(data);
        attrPanel.getControl().setBackground(parent.getBackground());
        attrPanel.setAttributeFilter(filter);
    }

}
