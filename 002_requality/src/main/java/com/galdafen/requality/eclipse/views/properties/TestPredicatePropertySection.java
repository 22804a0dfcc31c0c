/*
 * Edits a test purpose's predicate as free text in one multi-line area. setTreeNode binds a
 * TestPurpose and shows its predicate. On focus loss the text, kept exactly as typed with no
 * encapsulation, is compared with the stored predicate and written inside a committed transaction;
 * the area reverts if the transaction cannot start. requireUpdate reacts only to
 * TreeNode.ATTR_PREDICATE.
 */
package com.galdafen.requality.eclipse.views.properties;

import com.galdafen.requality.core.ChangesSet;
import com.galdafen.requality.core.attribute.Attribute;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.nodetypes.TestPurpose;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetPage;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetWidgetFactory;

public class TestPredicatePropertySection extends TreeNodePropertiesTab {

	private TestPurpose testPurpose;
	private Text predicate;

	public void createControls(Composite parent,
			TabbedPropertySheetPage tabbedPropertySheetPage) {
		super.createControls(parent, tabbedPropertySheetPage);

		TabbedPropertySheetWidgetFactory wf = tabbedPropertySheetPage
				.getWidgetFactory();

		parent.setLayoutData(new GridData(GridData.FILL_BOTH));
		parent.setLayout(new GridLayout());

		// predicate
		wf.createLabel(parent, "Predicate:");

		predicate = wf.createText(parent, "", SWT.BORDER | SWT.MULTI
				| SWT.H_SCROLL | SWT.V_SCROLL);
		predicate.setLayoutData(new GridData(GridData.FILL_BOTH));

		predicate.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				if (updating)
					return;
		        if (testPurpose == null)
		            return;

		        // A missing predicate counts as empty, so an empty area over an absent predicate
		        // opens no transaction.
		        String oldPredicate = testPurpose.getPredicate();
		        if (oldPredicate == null) 
		            oldPredicate = "";

		        String newPredicate = "";
		            
		        newPredicate = predicate.getText();
		        
		        if (oldPredicate.equals(newPredicate))
		            return;
		            
		        // setPredicate and saveAttributes are committed together here; a refused
		        // transaction puts oldPredicate back, which is empty if none was stored.
		        if (testPurpose.getTreeDB().startTransaction("Update Test Purpose", true)) {
		            testPurpose.setPredicate(newPredicate);
		            testPurpose.saveAttributes();
		            testPurpose.getTreeDB().commit();
		        } else {
		            predicate.setText(oldPredicate);
		        }
			}
		});
	}

	protected void setTreeNode(TreeNode node) {
        // Ignores other node types and keeps the previous binding; does nothing before
        // createControls has run or after the area is disposed.
        if (node instanceof TestPurpose) 
        	if (predicate == null || predicate.isDisposed())
        		return;
        	else {
	            testPurpose = (TestPurpose)node;
	            predicate.setText(testPurpose.getPredicate());
	            return;
        	}
	}

	@Override
	public boolean requireUpdate(TreeNode source, ChangesSet<Attribute> what) {
		for (String s : what.getAll()) {
			if (s.equals(TreeNode.ATTR_PREDICATE))
				return true;
		}
		return false;
	}
}
