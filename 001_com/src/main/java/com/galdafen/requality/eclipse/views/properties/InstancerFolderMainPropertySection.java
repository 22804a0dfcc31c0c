/*
 * Property-sheet section for an InstancesFolder node, with an id text, an "Active status" combo
 * and an attributes panel laid out on a two-column grid. The id is validated on every text change
 * through an error decoration and written back on focus loss inside its own tree-database
 * transaction. The combo's selected index is written directly as the node's display status.
 * setTreeNode loads all three controls. requireUpdate asks for a refresh when the id, name or
 * display status changes, or any attribute whose key does not start with an underscore.
 */
package com.galdafen.requality.eclipse.views.properties;

import com.galdafen.requality.core.ChangesSet;
import com.galdafen.requality.core.ITreeLogic;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.core.attribute.Attribute;
import com.galdafen.requality.nodetypes.InstancesFolder;
import com.galdafen.requality.nodetypes.Requirement;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.fieldassist.FieldDecoration;
import org.eclipse.jface.fieldassist.FieldDecorationRegistry;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetPage;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetWidgetFactory;

public class InstancerFolderMainPropertySection extends TreeNodePropertiesTab {
	private InstancesFolder instancer;
	private Text instancerID;
	private AttributesPanel attribPane;
	private ControlDecoration testPurposeIDDecorator;
	private CCombo status;
	
	@Override
	public void createControls(Composite parent, TabbedPropertySheetPage aTabbedPropertySheetPage) {
		super.createControls(parent, aTabbedPropertySheetPage);
		TabbedPropertySheetWidgetFactory wf = getWidgetFactory();

		// Both handlers do nothing.
		parent.addFocusListener(new FocusListener() {
			@Override
			public void focusLost(FocusEvent e) {
							}
			
			@Override
			public void focusGained(FocusEvent e) {
				
			}
		});
		
		// The left column holds the labels and the right column the fields; the attributes pane
		// spans both.
		parent.setLayout(new GridLayout(2,false));
		parent.setLayoutData(new GridData(GridData.FILL_BOTH));

		//id
		wf.createLabel(parent, "Id:").setLayoutData(new GridData(SWT.TOP));
		instancerID = wf.createText(parent, "", SWT.BORDER);
		instancerID.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		testPurposeIDDecorator = createDecorator (instancerID);
		testPurposeIDDecorator.hide();
		
		
		instancerID.addModifyListener(new ModifyListener() {
			
			@Override
			public void modifyText(ModifyEvent e) {
				try {
					if (instancer == null)
						return;
					// The decoration is shown before the check and hidden only on a valid result,
					// so it stays visible with the matching text when an exception is caught.
					testPurposeIDDecorator.show();
					if (instancer.getTreeDB().getTreeLogic().isIdValidExc(instancer, instancerID.getText().trim())) {
						testPurposeIDDecorator.hide();
					} else {					
						// For a false result, an empty trimmed id gets its own message.
						if (instancerID.getText().trim().equals(""))
							testPurposeIDDecorator.setDescriptionText("Instancer Id should not be empty");
						else
							testPurposeIDDecorator.setDescriptionText("Instancer Id is not correct or Element with the same Id already exists");
						testPurposeIDDecorator.show();
					}
				} catch (ITreeLogic.SameIdExistsInChildren e1) {
					testPurposeIDDecorator.setDescriptionText("Node with same Id already exists");
				} catch (ITreeLogic.IdEmpty e1) {
					testPurposeIDDecorator.setDescriptionText("Test Purpose Id is empty");
				} catch (ITreeLogic.IdContainsWrongChars e1) {
					testPurposeIDDecorator.setDescriptionText("Test Purpose Id contains wrong character - " + e1.getWrongCharacter());
				}
			}
		});
		
		
		instancerID.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				// While the inherited updating flag is set, focus loss writes nothing.
				if (updating)
					return;
				
				if (instancer == null)
					return;

				String newId = instancerID.getText().trim();
				// Writing back the trimmed text fires the modify listener, which revalidates it.
				instancerID.setText(newId);

				if (instancer.getId().equals(newId))
					return;

				if (instancer.getQualifiedId().equals(
						Requirement.getTypeRootQId()))
					return;
				{
					// Unlike ElementViewPanel, this always opens and commits its own transaction.
					// An invalid id or a refused transaction reverts the text.
					if (instancer.getTreeDB().getTreeLogic().isIdValid(instancer, newId) && instancer.getTreeDB().startTransaction("Update Instancer", true)) {
						instancer.setId(newId);
						instancer.commitAttributes();

						instancer.getTreeDB().commit();
					} else {
						instancerID.setText(instancer.getId());
					}
				}
			}
		});
		
		//active status
		wf.createLabel(parent, "Active status:").setLayoutData(new GridData(SWT.TOP));
		status = wf.createCCombo(parent, SWT.READ_ONLY);
		status.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// List positions double as display-status values, for example "View" maps to 1.
		status.add("Edit", 0);
		status.add("View", 1);
		status.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				// indexOf returns -1 for text not in the list, and the node is updated only when
				// the index differs from its current status.
				int st = status.indexOf(status.getText()); 
				if (st > -1 && st != instancer.getDisplayStatus())
					instancer.setDisplayStatus(st);
			}
		});
		
		
		//ap
		attribPane = new AttributesPanel(parent);
		GridData gridData = new GridData(GridData.FILL_BOTH);
		gridData.horizontalSpan = 2;
		attribPane.getControl().setLayoutData(gridData);
		
	}
	
	private ControlDecoration createDecorator (Text text) {
		ControlDecoration controlDecoration = new ControlDecoration (text, SWT.TOP | SWT.LEFT);
	    FieldDecoration fieldDecoration = FieldDecorationRegistry.getDefault().getFieldDecoration(FieldDecorationRegistry.DEC_ERROR);
	    controlDecoration.setImage(fieldDecoration.getImage());
	    return controlDecoration;
	}

	@Override
	protected void setTreeNode(TreeNode node) {
		// Other node types are ignored, as is any call after the inherited isDisposed flag is set.
		if (node instanceof InstancesFolder && !isDisposed) {
			this.instancer = (InstancesFolder) node; 
			instancerID.setText(this.instancer.getId());
			attribPane.setNode(this.instancer);
			// The display status is used directly as the list index.
			status.select(instancer.getDisplayStatus());
		}
	}
		
	
	@Override
	protected boolean affectedByAttribute(String attributeName) {
		return true;
	}

	
	/**
	 * Built-in keys that trigger a refresh.
	 */
	private static Set<String> ids = new HashSet<>();
	static {
		ids.add("_id");
		ids.add("_name");
		ids.add("_dstatus");
	}
	
	@Override
	public boolean requireUpdate(TreeNode source, ChangesSet<Attribute> what) {
		for (String s : what.getAll()) {
			if (ids.contains(s) || (!s.startsWith("_"))) {
				return true;	
			}
		}	
		return false;
	}

}
