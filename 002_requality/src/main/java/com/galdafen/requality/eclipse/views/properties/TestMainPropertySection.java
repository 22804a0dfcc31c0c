/*
 * Edits a test purpose's Id, name, status, author and further attributes in a two-column property
 * sheet section. createControls builds label and field pairs, with the name handled by
 * NameEditPanel and other attributes by an AttributesPanel spanning both columns; setTreeNode
 * binds a TestPurpose and fills every field; requireUpdate filters change sets. The Id field has
 * two listeners: a modify listener that validates each change and shows an error decoration, and a
 * focus-lost listener that stores a valid Id in a transaction or reverts it. Status and author
 * writes go through their own transactions.
 */
package com.galdafen.requality.eclipse.views.properties;

import com.galdafen.requality.core.ChangesSet;
import com.galdafen.requality.core.ITreeLogic;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.core.attribute.Attribute;
import com.galdafen.requality.core.attribute.AttributeType;
import com.galdafen.requality.nodetypes.Requirement;
import com.galdafen.requality.nodetypes.TestPurpose;

import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.fieldassist.FieldDecoration;
import org.eclipse.jface.fieldassist.FieldDecorationRegistry;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetPage;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetWidgetFactory;

public class TestMainPropertySection extends TreeNodePropertiesTab {
	private TestPurpose testPurpose;
	private Text testPurposeID;
	private Combo status;
	private Text author;
	private AttributesPanel attribPane;
	private NameEditPanel textName;
	/**
	 * Error marker beside the Id field; hidden whenever the text in the field is a valid Id for
	 * the bound node.
	 */
	private ControlDecoration testPurposeIDDecorator;

	public void createControls(Composite parent,
			TabbedPropertySheetPage tabbedPropertySheetPage) {
		super.createControls(parent, tabbedPropertySheetPage);

		TabbedPropertySheetWidgetFactory wf = getWidgetFactory();

		parent.addFocusListener(new FocusListener() {
			public void focusLost(FocusEvent e) {
			}

			public void focusGained(FocusEvent e) {
			}
		});

		parent.setLayout(new GridLayout(2, false));
		parent.setLayoutData(new GridData(GridData.FILL_BOTH));

		// tpID
		wf.createLabel(parent, "Id:").setLayoutData(
				new GridData(GridData.HORIZONTAL_ALIGN_END));
		testPurposeID = wf.createText(parent, "", SWT.BORDER);
		testPurposeID.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		testPurposeIDDecorator = createDecorator(testPurposeID);
		testPurposeIDDecorator.hide();

		// Validation runs on every text change, including setText calls from the focus handler and
		// from setTreeNode, but never writes to the node.
		testPurposeID.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				if (testPurpose == null)
					return;
				String newId = testPurposeID.getText().trim();

				try {
					// The marker is shown before validating so that when isIdValidExc throws, it
					// stays visible and the matching catch only changes its message.
					testPurposeIDDecorator.show();
					if (testPurpose.getTreeDB().getTreeLogic()
							.isIdValidExc(testPurpose, newId))
						testPurposeIDDecorator.hide();
					else {
						testPurposeIDDecorator
								.setDescriptionText("Test purpose Id is not correct and Test purpose Id should not be empty");
						testPurposeIDDecorator.show();
					}
				} catch (ITreeLogic.SameIdExistsInChildren e1) {
					testPurposeIDDecorator
							.setDescriptionText("Element with the same Id already exists");
				} catch (ITreeLogic.IdEmpty e1) {
					testPurposeIDDecorator
							.setDescriptionText("Test purpose Id is empty");
				} catch (ITreeLogic.IdContainsWrongChars e1) {
					testPurposeIDDecorator
							.setDescriptionText("Test purpose Id contains wrong character - "
									+ e1.getWrongCharacter());
				}
			}
		});

		testPurposeID.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				if (updating)
					return;
				if (testPurpose == null)
					return;

				// The trimmed Id is written back into the field, which also re-runs the modify
				// listener on the trimmed text.
				String newId = testPurposeID.getText().trim();

				testPurposeID.setText(newId);

				if (testPurpose.getId().equals(newId))
					return;

				// The node whose qualified Id equals the requirement type root keeps its Id; the
				// typed text is left in the field.
				if (testPurpose.getQualifiedId().equals(
						Requirement.getTypeRootQId()))
					return;

				// isIdValid is evaluated first, so a transaction is opened only for a valid Id; an
				// invalid Id or a refused transaction restores the stored Id. Only setId runs
				// before commit, with no saveAttributes call.
				if (testPurpose.getTreeDB().getTreeLogic()
						.isIdValid(testPurpose, newId)
						&& testPurpose.getTreeDB().startTransaction(
								"Update Test Purpose", true)) {

					testPurpose.setId(newId);
					testPurpose.getTreeDB().commit();
				} else
					testPurposeID.setText(testPurpose.getId());

			}
		});

		// name
		wf.createLabel(parent, "Name:").setLayoutData(
				new GridData(GridData.HORIZONTAL_ALIGN_END));
		textName = new NameEditPanel(parent, SWT.BORDER);
		textName.getControl().setLayoutData(
				new GridData(GridData.FILL_HORIZONTAL));


		// Status
		wf.createLabel(parent, "Status:").setLayoutData(
				new GridData(GridData.HORIZONTAL_ALIGN_END));
		// Read-only, so the text can only be one of the three listed items.
		status = new Combo(parent, SWT.BORDER | SWT.READ_ONLY);
		status.setItems(new String[] {"in process",
				"complete", "verified"});

		status.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {
			}

			// Writes the chosen item as the string attribute _status when it differs from the
			// stored value, a missing value counting as empty.
			public void widgetSelected(SelectionEvent e) {
				if (testPurpose == null)
					return;

				String oldStatus = (String)testPurpose.getAttributeValue("_status");
				if (oldStatus == null)
					oldStatus = "";

				String newStatus = "";

				newStatus = status.getText();
				
				if (oldStatus.equals(newStatus))
					return;

				if (testPurpose.getTreeDB().startTransaction(
						"Update Test Purpose", true)) {
					testPurpose.putAttribute(new Attribute(
							testPurpose, AttributeType.STRING,
							"_status", newStatus));
					testPurpose.saveAttributes();
					testPurpose.getTreeDB().commit();
				}
			}
		});

		// Author
		wf.createLabel(parent, "Author:").setLayoutData(
				new GridData(GridData.HORIZONTAL_ALIGN_END));
		author = wf.createText(parent, "", SWT.BORDER);
		author.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		author.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				if (updating)
					return;
				if (testPurpose == null)
					return;

				String oldAuthor = (String)testPurpose.getAttributeValue("_author");
				if (oldAuthor == null)
					oldAuthor = "";

				String newAuthor = "";

				newAuthor = author.getText();
				
				if (oldAuthor.equals(newAuthor))
					return;
					
				if (testPurpose.getTreeDB().startTransaction(
						"Update Test Purpose", true)) {
					// An emptied author removes the _author attribute rather than storing an empty
					// string; if the transaction is refused the field returns to the previous
					// author, or to empty if none was stored.
					if (!newAuthor.equals(""))
						testPurpose.putAttribute(new Attribute(
								testPurpose, AttributeType.STRING,
								"_author", newAuthor));
					else
						testPurpose.removeAttribute("_author");
					testPurpose.saveAttributes();
					testPurpose.getTreeDB().commit();
				} else {
					author.setText(oldAuthor);
				}
			}
		});

		// Attribute panel takes the full width of both grid columns and fills the remaining space.
		attribPane = new AttributesPanel(parent);

		GridData gridData = new GridData(GridData.FILL_BOTH);
		gridData.horizontalSpan = 2;

		attribPane.getControl().setLayoutData(gridData);
	}

	/**
	 * Creates an error marker at the top-left of the given field using the shared error image from
	 * FieldDecorationRegistry; the caller hides it right after creation.
	 */
	private ControlDecoration createDecorator(Text text) {
		ControlDecoration controlDecoration = new ControlDecoration(text,
				SWT.TOP | SWT.LEFT);

		FieldDecoration fieldDecoration = FieldDecorationRegistry.getDefault()
				.getFieldDecoration(FieldDecorationRegistry.DEC_ERROR);

		controlDecoration.setImage(fieldDecoration.getImage());

		return controlDecoration;
	}

	protected void setTreeNode(TreeNode node) {
		// Only a TestPurpose is bound, and nothing happens before createControls has built the Id
		// field or after it is disposed. The marker is hidden first and testPurpose is assigned
		// before setText, so the modify listener that setText fires validates the new Id against
		// the new node and shows the marker again if it is invalid.
		if (node instanceof TestPurpose)
			if (testPurposeID == null || testPurposeID.isDisposed())
				return;
			else {

				// update tpID
				testPurposeIDDecorator.hide();

				testPurpose = (TestPurpose) node;
				testPurposeID.setText(testPurpose.getId());

				// A status outside the three items gives index -1, and select(-1) leaves the combo
				// unchanged, so the previous node's status is cleared first.
				status.deselectAll();
				status.select(status.indexOf((String)testPurpose.getAttributeValue("_status", "")));
				// Author falls back to empty when the attribute is absent.
				author.setText((String)testPurpose.getAttributeValue("_author", ""));

				attribPane.setNode(testPurpose);

				String name = node.getName();
				if (name == null)
					name = "";

				textName.setTreeNode(testPurpose);

				return;
			}
	}

	@Override
	public boolean requireUpdate(TreeNode source, ChangesSet<Attribute> what) {
		for (String s : what.getAll()) {
			// True for name, status or author changes and for any attribute name without a leading
			// underscore; for example {"_description"} gives false and {"priority"} gives true.
			if (s.equals("_name") || s.equals("_status") || s.equals("_author") || !s.startsWith("_"))
				return true;
		}
		return false;
	}
}
