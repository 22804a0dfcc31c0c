/*
 * Builds the main property tab for requirement and text nodes: an Id field with live validation, a
 * name panel, a type combo that switches a node between TextNode (text or header) and Requirement,
 * and an attributes panel. setTreeNode resolves the selected node, turning a Location into a node
 * through toRequirement. It then enables, fills and shows or hides each control from the node's
 * type, parent and children. Edits from focus loss and combo selection go through
 * startTransaction, commitAttributes and commit on the node's tree database. requireUpdate limits
 * refreshes to a fixed set of underscore names plus any attribute without a leading underscore.
 */
package com.galdafen.requality.eclipse.views.properties;

import com.galdafen.requality.core.ChangesSet;
import com.galdafen.requality.core.ITreeLogic;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.core.attribute.Attribute;
import com.galdafen.requality.core.attribute.Flag;
import com.galdafen.requality.nodetypes.Location;
import com.galdafen.requality.nodetypes.Requirement;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.fieldassist.FieldDecoration;
import org.eclipse.jface.fieldassist.FieldDecorationRegistry;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetPage;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetWidgetFactory;

public class MainPropertySection extends TreeNodePropertiesTab {

	private AttributesPanel attribPane;
	private Text textId;
	private NameEditPanel textName;
	private Label textNameLabel;
	ControlDecoration reqIdDecorator;
	/**
	 * Node being edited; null until setTreeNode accepts a node.
	 */
	private TreeNode req;
	private Combo type;
	/**
	 * Row holding the type label and combo; tps is its layout data, whose exclude flag collapses
	 * the row when it is hidden.
	 */
	private Composite tp;
	private GridData tps;

	/**
	 * Controls whether the name row is visible; createControls uses the initial true, and
	 * setTreeNode resets it to false, enabling it only for Requirement and TextNode.
	 */
	protected boolean nameEnabled = true;
	
	@Override
	public void createControls(Composite parent,
			TabbedPropertySheetPage aTabbedPropertySheetPage) {
		super.createControls(parent, aTabbedPropertySheetPage);

		TabbedPropertySheetWidgetFactory wf = getWidgetFactory();

		parent.setLayout(new GridLayout(2, false));
		wf.createLabel(parent, "Id:").setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
		textId = wf.createText(parent, "");
		textId.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		reqIdDecorator = createDecorator(textId);
		reqIdDecorator.hide();

		// Validation runs on key release rather than on modify, so the setText calls made
		// elsewhere in this class do not trigger it.
		textId.addKeyListener(new KeyListener() {
			@Override
			public void keyReleased(KeyEvent e) {
				try {
					if (req == null) {
						return;
					}
					// Shown before validating so a thrown validation exception leaves the
					// decoration visible with the catch block's message.
					reqIdDecorator.show();
					if (req.getTreeDB().getTreeLogic()
							.isIdValidExc(req, textId.getText().trim())) {
						reqIdDecorator.hide();
					} else {
						reqIdDecorator.setDescriptionText("Requirement Id is not correct and Requirement Id should not be empty");
						reqIdDecorator.show();
					}
				} catch (ITreeLogic.SameIdExistsInChildren e1) {
					reqIdDecorator.setDescriptionText("Element with the same Id already exists");
				} catch (ITreeLogic.IdEmpty e1) {
					reqIdDecorator.setDescriptionText("Requirement Id is empty");
				} catch (ITreeLogic.IdContainsWrongChars e1) {
					reqIdDecorator.setDescriptionText("Requirement Id contains wrong character - " + e1.getWrongCharacter());
				}
			}

			@Override
			public void keyPressed(KeyEvent e) {
			}
		});
		textId.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				if (updating) {
					return;
				}
				// Leaving the field while an error is shown discards the typed text and restores
				// the stored Id, so invalid input is never committed.
				if (reqIdDecorator.isVisible()) {
					reqIdDecorator.hide();
					textId.setText(req.getId().trim());
				}				
				if (req == null) {
					return;
				}
				// Compares the untrimmed text; trimming happens only when newId is built below.
				if (req.getId().equals(textId.getText())) {
					return;
				}
				if (req.getQualifiedId().equals(
						Requirement.getTypeRootQId())) {
					return;
				}
				String newId = textId.getText().trim();
				// The transaction starts only for a valid Id, because of short-circuiting; on
				// either failure the field reverts to the stored Id.
				if (!req.getTreeDB().getTreeLogic().isIdValid(req, newId)
						|| !req.getTreeDB().startTransaction(
								"Change Requirement Id", true)) {
					textId.setText(req.getId());
					return;
				}
				req.setId(newId.trim());
				req.commitAttributes();
				req.getTreeDB().commit();
			}

		});

		textNameLabel = wf.createLabel(parent, "Name:");
		textNameLabel.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
		textNameLabel.setVisible(nameEnabled);
		textName = new NameEditPanel(parent, SWT.BORDER);
		textName.getControl().setVisible(nameEnabled);
		textName.getControl().setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		// The type row sits in its own two-column composite spanning both parent columns, so it
		// can be shown or collapsed as one unit.
		tp = new Composite(parent, SWT.NONE);
		tp.setBackground(parent.getBackground());
		tps = new GridData(GridData.FILL_HORIZONTAL);
		tps.horizontalSpan=2;
		tp.setLayoutData(tps);
		tp.setLayout(new GridLayout(2, false));
		wf.createLabel(tp, "Type:").setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
		type = new Combo(tp, SWT.READ_ONLY);
		// req is normally still null here, so only the two TextNode entries are added; setTreeNode
		// rebuilds the list for each node.
		addAvailiableTypes(req);
		type.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		type.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// A Requirement with any Requirement child is not converted: the method returns
				// before opening a transaction.
				if (req.getType().equals("Requirement")) {
					for (UUID uid : req.getWorkChildrenUUIDs()) {
						if (req.getTreeDB().getNode(uid).getType()
								.equals("Requirement")) {
							return;
						}
					}
				}
				if (!req.getTreeDB().startTransaction("Change text element type")) {
					return;
				}
				// Indices follow addAvailiableTypes: 0 is TextNode(Text), 1 is TextNode(Header), 2
				// is Requirement. For example, index 1 stores "header" in the hidden _textNodeType
				// attribute and sets type TextNode, while index 2 only sets type Requirement.
				int ind = type.getSelectionIndex();

				if (ind < 2) {
					req.attrs().setConstAttribute(
							"_textNodeType",
							type.getSelectionIndex() == 1 ? "header" : "text",
									Flag.HIDDEN);
					req.setType("TextNode");
				} else {
					req.setType("Requirement");
				}
				req.commitAttributes();
				req.getTreeDB().commit();
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}

		});

		GridData gridData = new GridData(GridData.FILL_BOTH);
		gridData.horizontalSpan = 2;
		attribPane = new AttributesPanel(parent);
		attribPane.getControl().setLayoutData(gridData);
		if (req != null) {
			attribPane.setNode(req);
		}
	}
	
	/**
	 * Walks up through VirtualNode ancestors recursively; for Requirement, then VirtualNode, then
	 * a Requirement child, it returns the outer Requirement, and it returns null if the walk runs
	 * out of parents.
	 */
	public static TreeNode getNonVNodeParent(TreeNode child){
		TreeNode node = child.getWorkParent();
		if(node != null && "VirtualNode".equals(node.getType())){
			return getNonVNodeParent(node);
		}
		return node;
	}

	/**
	 * Rebuilds the combo; Requirement is offered only when the nearest non-virtual ancestor is a
	 * Requirement or the root, so it is always the third entry when present.
	 */
	private void addAvailiableTypes(TreeNode reqNode) {
		type.removeAll();
		type.add("TextNode(Text)");
		type.add("TextNode(Header)");
		TreeNode parentNode = reqNode != null ? getNonVNodeParent(reqNode) : null;
		if (parentNode != null
				&& ("Requirement".equals(parentNode.getType()) || parentNode.isRoot())) {
			type.add("Requirement");
		}
	}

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
		// Hidden first so an error mark from the previous node does not carry over, even when the
		// method returns early.
		reqIdDecorator.hide();
		
		nameEnabled = false;
		
		if (node == null || node.isDisposed())
			return;
		req = node;
		// A Location is edited through the node returned by toRequirement; a null result ends the
		// method below.
		if (node instanceof Location)
			req = toRequirement(node);
		if (req == null || textId == null || textId.isDisposed()
				|| req.isDisposed())
			return;

		// Whether the type row is shown; true only for Requirement and TextNode nodes.
		boolean next = true;
		if (!req.getType().equals("Requirement")
				&& !req.getType().equals("TextNode")) {
			next = false;
		}

		// Id editing is disabled for top-level nodes, meaning those with no parent or whose
		// parent's qualified Id is "/".
		if (req.getWorkParent() == null
				|| req.getWorkParent().getQualifiedId().equals("/")) {
			textId.setEnabled(false);
		} else {
			textId.setEnabled(true);
		}
		
		if (req.getType().equals("Requirement") || req.getType().equals("TextNode")){
			nameEnabled = true;
		}

		// setText is skipped when the Id is already shown.
		if (!textId.getText().equals(req.getId())) {
			textId.setText(req.getId());
		}

		addAvailiableTypes(req);
		if (req.getType().equals("TextNode")) {
			Attribute attr = req.attrs().getAttribute("_textNodeType");
			// TextNode defaults to the Text entry; an attribute value of "header" selects index 1
			// instead.
			type.select(0);
			if (attr != null) {
				type.select(attr.getValue().toString().equals("header") ? 1 : 0);
			}
		} else if (req.getType().equals("Requirement")) {
			type.select(2);
		}
		type.setEnabled(true);
		// A Requirement with any child that may not sit under a TextNode locks the combo, so the
		// node cannot become a TextNode.
		if (req.getType().equals("Requirement")) {
			for (TreeNode child : req.getWorkChildren()) {
				if (!req.getTreeDB().getTreeLogic()
						.canBeChildOf(child.getType(), "TextNode")) {
					type.setEnabled(false);
				}
			}
		}

		textName.getControl().setVisible(nameEnabled);
		textNameLabel.setVisible(nameEnabled);
		// A hidden name row gets zero-size layout data so it takes no space; the parent is then
		// laid out again and redrawn.
		if (!nameEnabled) {
			textName.getControl().setLayoutData(new GridData(0, 0));
			textNameLabel.setLayoutData(new GridData(0, 0));
		} else {
			textName.getControl().setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			textNameLabel.setLayoutData(new GridData(GridData.BEGINNING));
		}
		textName.getControl().getParent().layout();
		textName.getControl().getParent().redraw();
		
		if (nameEnabled) {
			textName.setTreeNode(req);
		}

		if (attribPane != null) {
			attribPane.setNode(req);
		}

		// Relayout happens only when the type row's visibility changes; layout(true, true) on the
		// grandparent lets the whole section resize around the collapsed row.
		if (next != tp.isVisible()) {
			tp.setVisible(next);
			tps.exclude = !next;
			tp.getParent().getParent().layout(true, true);
		}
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
		ids.add("_description");
		ids.add("_id");
		ids.add("_name");
		ids.add("_textNodeType");
		ids.add("_type");
	}

	@Override
	public boolean requireUpdate(TreeNode source,
			ChangesSet<Attribute> what) {
		// Examples: a change set with "_type" or "owner" returns true, one with only "_other"
		// returns false, and an empty set returns false.
		for (String n : what.getAll()) {
			if (ids.contains(n) || !n.startsWith("_"))
				return true;
		}
		return false;
	}

}
