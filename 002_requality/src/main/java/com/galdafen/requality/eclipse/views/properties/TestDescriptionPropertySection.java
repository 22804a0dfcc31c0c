/*
 * Edits a test purpose's description and expected results in two multi-line text areas of a tabbed
 * property sheet. createControls builds the widgets and their focus-lost handlers, setTreeNode
 * binds the section to the selected TestPurpose and fills both areas, and requireUpdate tells the
 * caller whether a change set touches either value. Each handler passes the typed text through
 * CoreUtils.htmlEncapsulate, compares it with the stored value and writes only inside a tree
 * transaction that it commits itself. The handlers do nothing until setTreeNode has bound a node.
 */
package com.galdafen.requality.eclipse.views.properties;

import com.galdafen.requality.core.ChangesSet;
import com.galdafen.requality.core.attribute.Attribute;
import com.galdafen.requality.core.CoreUtils;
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

public class TestDescriptionPropertySection extends TreeNodePropertiesTab {

	/**
	 * Node currently shown; stays null until setTreeNode receives a TestPurpose, and both handlers
	 * return early while it is null.
	 */
	private TestPurpose testPurpose;
	private Text description;
	private Text results;

	public void createControls(Composite parent,
			TabbedPropertySheetPage tabbedPropertySheetPage) {
		super.createControls(parent, tabbedPropertySheetPage);

		TabbedPropertySheetWidgetFactory wf = tabbedPropertySheetPage
				.getWidgetFactory();

		parent.setLayout(new GridLayout());
		parent.setLayoutData(new GridData(GridData.FILL_BOTH));

		// description
		wf.createLabel(parent, "Test purpose description:");

		description = wf.createText(parent, "", SWT.BORDER | SWT.MULTI
				| SWT.H_SCROLL | SWT.V_SCROLL);
		description.setLayoutData(new GridData(GridData.FILL_BOTH));

		description.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				// While the inherited updating flag is set, losing focus writes nothing to the
				// node.
				if (updating)
					return;
		        if (testPurpose == null)
		            return;

		        // A missing description counts as empty, so the comparison below cannot fail on
		        // null and an absent value equals an empty one.
		        String oldDescr = testPurpose.getDescription();
		        if (oldDescr == null) 
		            oldDescr = "";

		        String newDescr = "";
		            
		        // The encapsulated text is put back into the widget before the comparison, so the
		        // area shows the stored form even when nothing is saved.
		        newDescr = CoreUtils.htmlEncapsulate(description.getText());
				description.setText(newDescr);
		        
		        if (oldDescr.equals(newDescr))
		            return;
		            
		        // When the transaction cannot start, the area is reset to the stored description
		        // and nothing is written.
		        if (testPurpose.getTreeDB().startTransaction("Update Test Purpose", true)) {
		            testPurpose.setDescription(newDescr);
		            testPurpose.saveAttributes();
		            testPurpose.getTreeDB().commit();
		        } else {
		            description.setText(testPurpose.getDescription());
		        }
			}
		});
		
		// expected results
		wf.createLabel(parent, "Expected results:");

		results = wf.createText(parent, "", SWT.BORDER | SWT.MULTI
				| SWT.H_SCROLL | SWT.V_SCROLL);
		results.setLayoutData(new GridData(GridData.FILL_BOTH));

		results.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				if (updating)
					return;
		        if (testPurpose == null)
		            return;

		        String oldResults = testPurpose.getExpectedResults(false);
		        if (oldResults == null) 
		            oldResults = "";

		        String newResults = "";
		            
		        newResults = CoreUtils.htmlEncapsulate(results.getText());
				results.setText(newResults);
		        
		        if (oldResults.equals(newResults))
		            return;
		            
		        if (testPurpose.getTreeDB().startTransaction("Update Test Purpose", true)) {
		        	// Unlike the description, an empty result removes the _expectedResults
		        	// attribute instead of storing an empty string.
		        	if (!newResults.equals(""))
		        		testPurpose.setExpectedResults(newResults);
		        	else
		        		testPurpose.removeAttribute("_expectedResults");
		            testPurpose.saveAttributes();
		            testPurpose.getTreeDB().commit();
		        } else {
		            // Reverts to oldResults, which is empty when nothing was stored.
		            results.setText(oldResults);
		        }
			}
		});
	}

	protected void setTreeNode(TreeNode node) {
        // Nodes other than TestPurpose are ignored and the previous binding is kept; only the
        // description area is checked for disposal, since both areas are created together in
        // createControls.
        if (node instanceof TestPurpose) 
        	if (description == null || description.isDisposed())
        		return;
        	else {
	            testPurpose = (TestPurpose)node;
	            description.setText(testPurpose.getDescription() != null ? testPurpose.getDescription() : "");
	            results.setText(testPurpose.getExpectedResults(false) != null ? testPurpose.getExpectedResults(false) : "");
	            return;
        	}
	}

	@Override
	public boolean requireUpdate(TreeNode source, ChangesSet<Attribute> what) {
		for (String s : what.getAll()) {
			// True as soon as any changed attribute is the description or the expected results;
			// for example {"_status", "_description"} gives true and {"_status"} gives false.
			if (s.equals("_description") || s.equals(TestPurpose.ATTR_EXPECTED_RESULTS))
				return true;
		}
		return false;
	}
}
