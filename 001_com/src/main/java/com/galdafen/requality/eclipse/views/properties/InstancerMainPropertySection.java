/*
 * Builds a property-sheet tab that edits a virtual node's Id, name and attributes in a two-column
 * grid. createControls creates the widgets; setTreeNode binds a VirtualNode to them, so it relies
 * on createControls having run first. The Id field is checked against the tree logic on every text
 * change, with an error decoration, and on focus loss a valid new Id is committed inside a
 * transaction on the node's tree database. requireUpdate asks for a refresh only when _id, _name
 * or an attribute without a leading underscore changes.
 */
package com.galdafen.requality.eclipse.views.properties;

import com.galdafen.requality.core.ChangesSet;
import com.galdafen.requality.core.ITreeLogic;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.core.attribute.Attribute;
import com.galdafen.requality.nodetypes.Requirement;
import com.galdafen.requality.nodetypes.VirtualNode;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.fieldassist.FieldDecoration;
import org.eclipse.jface.fieldassist.FieldDecorationRegistry;
import org.eclipse.swt.SWT;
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

public class InstancerMainPropertySection extends TreeNodePropertiesTab {
	/**
	 * Node being edited; it stays null until setTreeNode receives a VirtualNode, and both Id
	 * listeners return early while it is null.
	 */
	private VirtualNode instancer;

	private Text instancerID;
	private AttributesPanel attribPane;
	private ControlDecoration testPurposeIDDecorator;
	private NameEditPanel instancerName;

	@Override
	public void createControls(Composite parent,
			TabbedPropertySheetPage aTabbedPropertySheetPage) {
		super.createControls(parent, aTabbedPropertySheetPage);

		TabbedPropertySheetWidgetFactory wf = getWidgetFactory();

		parent.addFocusListener(new FocusListener() {
			@Override
			public void focusLost(FocusEvent e) {
			}

			@Override
			public void focusGained(FocusEvent e) {
			}
		});

		parent.setLayout(new GridLayout(2, false));
		parent.setLayoutData(new GridData(GridData.FILL_BOTH));

		wf.createLabel(parent, "Id:").setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
		instancerID = wf.createText(parent, "", SWT.BORDER);
		instancerID.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		testPurposeIDDecorator = createDecorator(instancerID);
		testPurposeIDDecorator.hide();

		// Runs on every text change, including the setText calls in setTreeNode and focusLost, so
		// the decoration tracks the field's current content.
		instancerID.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				try {
					if (instancer == null) {
						return;
					}
					// Shown before validating so that if isIdValidExc throws, the decoration stays
					// visible and only the catch block's message changes.
					testPurposeIDDecorator.show();
					if (instancer.getTreeDB().getTreeLogic()
							.isIdValidExc(instancer, instancerID.getText().trim())) {
						testPurposeIDDecorator.hide();
					} else {
						// Text that is empty after trimming gets its own message when isIdValidExc
						// returns false instead of throwing IdEmpty.
						if (instancerID.getText().trim().equals("")) {
							testPurposeIDDecorator
									.setDescriptionText("Virtual Node Id should not be empty");
						} else {
							testPurposeIDDecorator
									.setDescriptionText("Virtual Node Id is not correct or Element with the same Id already exists");	
						}
						testPurposeIDDecorator.show();
					}
				} catch (ITreeLogic.SameIdExistsInChildren e1) {
					testPurposeIDDecorator.setDescriptionText("Element with same Id already exists");
				} catch (ITreeLogic.IdEmpty e1) {
					testPurposeIDDecorator.setDescriptionText("Virtual Node Id is empty");
				} catch (ITreeLogic.IdContainsWrongChars e1) {
					testPurposeIDDecorator.setDescriptionText("Virtual Node Id contains wrong character - " + e1.getWrongCharacter());
				}
			}
		});
		instancerID.addFocusListener(new FocusAdapter() {
			public void focusLost(FocusEvent e) {
				// Nothing is written back while the inherited updating flag is set.
				if (updating) {
					return;
				}
				if (instancer == null)
					return;

				String newId = instancerID.getText().trim(); 
				// Writes the trimmed text back, so " a1 " becomes "a1" in the field; this fires
				// the modify listener again.
				instancerID.setText(newId);
				
				// An unchanged Id, or a node with the type root's qualified Id, returns before any
				// transaction is opened.
				if (instancer.getId().equals(newId))
					return;
				if (instancer.getQualifiedId().equals(Requirement.getTypeRootQId()))
					return;

				// Because of short-circuiting, the transaction is started only for a valid Id; if
				// either step fails, the field reverts to the stored Id.
				if (!instancer.getTreeDB().getTreeLogic()
						.isIdValid(instancer, newId) || !instancer.getTreeDB()
						.startTransaction("Update Virtual Node", true)) {
					instancerID.setText(instancer.getId());
					return;
				}
				// The transaction opened above is closed by commit, after setId and
				// commitAttributes.
				instancer.setId(newId);
				instancer.commitAttributes();
				instancer.getTreeDB().commit();
			}
		});
		
		wf.createLabel(parent, "Name:").setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
		instancerName = new NameEditPanel(parent, SWT.BORDER);

		attribPane = new AttributesPanel(parent);
		GridData gridData = new GridData(GridData.FILL_BOTH);
		gridData.horizontalSpan = 2;
		attribPane.getControl().setLayoutData(gridData);

	}

	/**
	 * Error decoration placed at the top left of the given field, using the default registry's
	 * error image; callers hide it until validation fails.
	 */
	private ControlDecoration createDecorator(Text text) {
		ControlDecoration controlDecoration = new ControlDecoration(text,
				SWT.TOP | SWT.LEFT);
		FieldDecoration fieldDecoration = FieldDecorationRegistry.getDefault()
				.getFieldDecoration(FieldDecorationRegistry.DEC_ERROR);
		controlDecoration.setImage(fieldDecoration.getImage());
		return controlDecoration;
	}

	@Override
	protected void setTreeNode(TreeNode node) {
		// Selections that are not VirtualNodes, or a disposed tab, leave the current binding and
		// widget contents unchanged.
		if (!(node instanceof VirtualNode) || isDisposed) {
			return;
		}
		instancer = (VirtualNode) node;
		instancerID.setText(instancer.getId());
		// setText above runs the modify listener, which can show the decoration; hiding it
		// afterwards leaves a freshly loaded Id without an error mark.
		testPurposeIDDecorator.hide();

		String text = instancer.getName();
		if (text == null) {
			text = "";
		}
		instancerName.setTreeNode(instancer);
		attribPane.setNode(instancer);
	}

	@Override
	protected boolean affectedByAttribute(String attributeName) {
		return true;
	}

	/**
	 * Underscore-prefixed attribute names that still trigger a refresh of this tab.
	 */
	private static Set<String> ids = new HashSet<String>();
	static {
		ids.add("_id");
		ids.add("_name");
	}

	@Override
	public boolean requireUpdate(TreeNode source,
			ChangesSet<Attribute> what) {
		// Examples: a change set holding "_id" or "priority" returns true, one holding only "_foo"
		// returns false, and an empty set returns false.
		for (String n : what.getAll()) {
			if (ids.contains(n) || !n.startsWith("_"))
				return true;
		}
		return false;
	}

}
