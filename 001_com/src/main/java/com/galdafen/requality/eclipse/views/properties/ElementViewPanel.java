/*
 * Lays out one TreeNode's id field, name editor, description/preview panel and, when allowed, an
 * attributes panel inside a caller-supplied grid-layout parent. setTreeNode loads the node into
 * all widgets and records its original id, name and raw description, and isDirty compares the
 * current widget contents against those values. The id is validated on every key release, and
 * failures are shown through an error decoration and IProblemListener callbacks. The id and
 * description are written back to the node on focus loss, inside a tree-database transaction
 * unless transactionIgnore says the caller holds one. markAttribute and resetColors tint widgets
 * to show added, removed or modified attributes.
 */
package com.galdafen.requality.eclipse.views.properties;

import com.galdafen.requality.core.CoreUtils;
import com.galdafen.requality.core.ITreeLogic;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.core.attribute.AttributeModification;
import com.galdafen.requality.nodetypes.Requirement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.fieldassist.FieldDecoration;
import org.eclipse.jface.fieldassist.FieldDecorationRegistry;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class ElementViewPanel {

	/**
	 * Listeners receive the key "id_problem" each time the id decoration is shown or hidden.
	 */
	public static interface IProblemListener {
		void problemAppears(String uid);
		void problemResolved(String uid);
	}
	
	private List<IProblemListener> listeners = new ArrayList<>();
	public void addProblemListener(IProblemListener pl) {
		listeners.add(pl);
	}
	
	private NameEditPanel name;
	private Text id; 
	private ControlDecoration nodeIdDecorator;
	
	private ElementDescriptionPanel desc;
	private			AttributesPanel ap;
	
	private TreeNode node;
	
	private boolean transactionIgnore = false;
	private boolean readOnly;
	
	/**
	 * Created lazily and shared by all panels. Callers get an unmodifiable view holding the three
	 * keys that the main constructor reads.
	 */
	private static Map<String,String> defl = null;
	
	public static Map<String, String> getDefaultLabels() {
		if (defl == null) {
			defl = new HashMap<>();
			defl.put("idLabel", "Id:");
			defl.put("nameLabel", "Name:");
			defl.put("descriptionLabel", "Description");
		}
		return Collections.unmodifiableMap(defl);
	}
	
	/**
	 * Only id problems are tracked, so a visible id decoration is the sole problem signal.
	 */
	public boolean hasProblems() {
		return nodeIdDecorator.isVisible();
	}

	public ElementViewPanel(Composite parent, int columns, boolean readOnly) {
		this(parent, columns, getDefaultLabels(), null, readOnly);
	}
	
	public ElementViewPanel(Composite parent, int columns) {
		this(parent, columns, getDefaultLabels(), null);
	}
	
	public ElementViewPanel(Composite parent, int columns, TreeNode node) {
		this(parent, columns, getDefaultLabels(), node);
	}

	/**
	 * Begin/end transaction is held by context
	 */
	public void setTransactionIgnore(boolean ignore) {
		// The flag is also passed to the name panel and to the attributes panel; ap stays null
		// when the panel was built for a node that cannot edit attributes in a table.
		this.transactionIgnore = ignore;
		if (name != null)
			name.setTransactionIgnore(ignore);
		if (ap != null) 
		  ap.setTransactionIgnore(ignore);
	}
	
	public ElementViewPanel(Composite parent, int columns, Map<String,String> labels, TreeNode treeNode) {
		this(parent, columns, labels, treeNode, false);
	}
	
	
	public ElementViewPanel(Composite parent, int columns, Map<String,String> labels, TreeNode treeNode, boolean readOnly ) {
		new Label(parent, SWT.NONE).setText(labels.get("idLabel"));
		
		id = new Text(parent, readOnly ? SWT.READ_ONLY : SWT.NONE);
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		// The id takes every column but the label's: with columns = 4 it spans 3, and with fewer
		// than 3 columns it spans 1.
		gd.horizontalSpan = columns < 3 ? 1 : columns - 1;
		id.setLayoutData(gd);
		nodeIdDecorator = createDecorator (id);
		nodeIdDecorator.hide();
		
		id.addKeyListener(new KeyListener() {
			
			@Override
			public void keyReleased(KeyEvent e) {				
				try {
					if (node == null)
						return;
					// isIdValidExc either returns a result or throws a specific exception. Each
					// exception gets its own message, and a plain false result gets the generic
					// message.
					if (node.getTreeDB().getTreeLogic().isIdValidExc(node, id.getText().trim())) {
						unshowIdProblem();
					} else {					
						nodeIdDecorator.setDescriptionText("Element Id is not correct and Element Id should not be empty");
						showIdProblem();
					}
				} catch (ITreeLogic.SameIdExistsInChildren e1) {
					nodeIdDecorator.setDescriptionText("Element with the same Id already exists");
				    showIdProblem();
				} catch (ITreeLogic.IdEmpty e1) {
					showIdProblem();
					nodeIdDecorator.setDescriptionText("Element Id is empty");
					
				} catch (ITreeLogic.IdContainsWrongChars e1) {
					showIdProblem();
					nodeIdDecorator.setDescriptionText("Element Id contains wrong character - " + e1.getWrongCharacter());
				}			}
			
			@Override
			public void keyPressed(KeyEvent e) {
				
			}
		});
		
		id.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				// Focus loss clears the marker unconditionally; an invalid id is reverted below
				// instead of being kept.
				unshowIdProblem();
				if (!id.getText().equals(id.getText().trim()))
				  id.setText(id.getText().trim());
				
				if (node == null)
					return;
				
				if (node.getId().equals(id.getText()))
					return;
				
				// The requirement type root's id is never changed from this field.
				if (node.getQualifiedId().equals(
						Requirement.getTypeRootQId()))
					return;
				{
					String newId = id.getText().trim();
					// Evaluation short-circuits: a transaction is started only when the id is
					// valid and transactionIgnore is false. If the id is invalid or the
					// transaction is refused, the text reverts to the node's current id.
					if (node.getTreeDB().getTreeLogic().isIdValid(node, newId) && (transactionIgnore || node.getTreeDB().startTransaction( "Change " + CoreUtils.splitWords(node.getType())
							+ " Id", true))) {
						node.setId(newId.trim());
						node.commitAttributes();
						// The panel commits only a transaction it opened itself; a caller-held
						// transaction is left for the caller.
						if (!transactionIgnore)
						  node.getTreeDB().commit();
					} else {
						id.setText(node.getId());
					}
				}
			}
		});

		
		
		new Label(parent, SWT.NONE).setText(labels.get("nameLabel"));		
		name = new NameEditPanel(parent, readOnly ? SWT.READ_ONLY : SWT.NONE);
		name.setTransactionIgnore(transactionIgnore);
		name.getControl().setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		gd = new GridData(GridData.FILL_HORIZONTAL);
		// With columns = 4 the name spans 4 columns, one more than the id field.
		gd.horizontalSpan = columns < 3 ? 1 : columns;
		name.getControl().setLayoutData(gd);

		int dStyle = (readOnly ? SWT.READ_ONLY : SWT.NONE) | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL  | SWT.MULTI;
		

		// A null factory selects the standalone TabFolder variant.
		desc = new ElementDescriptionPanel(null, labels.get("descriptionLabel"), parent, dStyle);
    	// The grid data has a 600 by 80 size hint.
    	gd = new GridData(600, 80); 
		gd.heightHint = 80;

		desc.getControl().setLayoutData(gd);

		desc.getEditControl().addFocusListener(new FocusAdapter() {
			public void focusLost(FocusEvent e) {
				if (node == null)
					return;
				// The stored description may be null, so it is treated as empty. The edit text is
				// passed through htmlEncapsulate before comparing, so a transaction opens only for
				// a real change.
				String oldDescr = node.getRawDescription();
				if (oldDescr == null) {
					oldDescr = "";
				}
				
				String newDescr = "";
				if (desc.getEditControl().getText() == null) {
					return;
				}
				newDescr = desc.getEditControl().getText();
				newDescr = CoreUtils.htmlEncapsulate(newDescr);

				if (oldDescr.equals(newDescr))
					return;

				
				if (transactionIgnore || node.getTreeDB().startTransaction("Update " + node.getTypeLabel(), true)) {
					node.setDescription(newDescr);
					node.commitAttributes();
					if (!transactionIgnore) 
					    node.getTreeDB().commit();
					
				}
				// Reloading from the node refreshes the preview, resets the dirty flag and, if the
				// transaction was refused, restores the stored text.
				desc.setDocument(node.getRawDescription(), node.getDescription());
			}
		});

		// setTreeNode runs before ap exists, so its attributes branch is skipped here, and the
		// node is tested again just below.
		setTreeNode(treeNode);
		
		// With fewer than 2 columns the attributes panel spans 1 column; otherwise it spans all of
		// them.
		if (node == null || node.canEditAttributesInTable()) {
			ap = new AttributesPanel(parent, AttributesPanel.APanelWorkMode.LOCAL, readOnly);		
			gd = new GridData(GridData.FILL_BOTH);
			gd.heightHint = 200;
	
			gd.horizontalSpan = columns < 2 ? 1 : columns;
			ap.getControl().setLayoutData(gd);
		}
	}

	/**
	 * Snapshot taken by setTreeNode; these stay null until a non-null node is loaded.
	 */
	private String oldDescr, oldName, oldId; 
	/**
	 * Returns true if the attributes panel is dirty, the description flag is set, the encapsulated
	 * text differs from the snapshot, or the name or id text differs. When no node was ever
	 * loaded, oldId is null, so the id comparison alone makes this true.
	 */
	public boolean isDirty() {
		String newDescr = "";
		boolean descEqual = true;
		if (desc != null) {
			newDescr = desc.getEditControl().getText();
			newDescr = CoreUtils.htmlEncapsulate(newDescr);
			if (oldDescr == null) {
				oldDescr = "";
			}			
			descEqual = !desc.isDirty() && newDescr.equals(oldDescr);
		}		
		if (oldName == null) oldName = "";
		return 
			(ap != null && ap.isDirty()) 
			|| !descEqual 
			|| !name.getControl().getText().equals(oldName) 
			|| !id.getText().equals(oldId);
	}

	protected void showIdProblem() {
		nodeIdDecorator.show();
		for (IProblemListener pl : listeners) 
		  pl.problemAppears("id_problem");
	}

	protected void unshowIdProblem() {
		nodeIdDecorator.hide();
		for (IProblemListener pl : listeners) 
			  pl.problemResolved("id_problem");
	}

	private ControlDecoration createDecorator (Text text) {
		ControlDecoration controlDecoration = new ControlDecoration (text, SWT.TOP | SWT.LEFT);
	    FieldDecoration fieldDecoration = FieldDecorationRegistry.getDefault().getFieldDecoration(FieldDecorationRegistry.DEC_ERROR);
	    controlDecoration.setImage(fieldDecoration.getImage());
	    return controlDecoration;
	}


	public void setVisible(boolean visible) {
		// This hides the whole parent composite, including any sibling widgets.
		name.getControl().getParent().setVisible(visible);
	}
	
	public void setTreeNode(TreeNode node) {
		if (nodeIdDecorator != null)
			unshowIdProblem();
		this.node = node;
		// A null node leaves the id text, the description and the snapshot unchanged, while the
		// name panel still receives null.
		if (node != null)  
		this.id.setText(node.getId());
		name.setTreeNode(node);
		if (node != null) {
		  desc.setDocument(node.getRawDescription(),
				node.getDescription());
		  oldDescr = node.getRawDescription();
		  oldName = node.getName();
		  oldId = node.getId();
		}

		// The panel is shown only when the node allows table editing; otherwise it is hidden.
		if (ap != null) {
			ap.getControl().setVisible(true);
			if (node != null && node.canEditAttributesInTable()) {
				ap.setNode(node);
			} else {
				ap.getControl().setVisible(false);
			}
		}
		
	}

	Color add = new Color(Display.getDefault(), 204, 255, 153);
	Color remove = new Color(Display.getDefault(), 255, 204, 204);
	Color modify = new Color(Display.getDefault(), 255, 255, 50);
	/**
	 * Holds each key's original background, captured the first time that key is seen with a
	 * control.
	 */
	private Map<String, Color> defc = new HashMap<>();
	
	/**
	 * Attribute keys pass a null control, so nothing is cached for them, and a null modification
	 * returns null for those keys.
	 */
	private Color toColor(Control control, AttributeModification modification, String key) {
		if (!defc.containsKey(key)) {
			if (control != null)
				defc.put(key, control.getBackground());
		}
		if (modification != null)
			switch (modification) {
				case ADD: return add;
				case REMOVE: return remove;
				case MODIFY: return modify;
			}	
		return defc.get(key);
	}

	/**
	 * _id, _name and _description tint the built-in widgets; any other key is handed to the
	 * attributes panel.
	 */
	public void markAttribute(String key, AttributeModification modification) {
		switch (key) { 
			case "_id" : id.setBackground(toColor(id, modification, key)); break;
			case "_name" : name.getControl().setBackground(toColor(name.getControl(), modification, key)); break;
			case "_description": desc.getControl().setBackground(toColor(desc.getControl(), modification, key)); break;
		default:
			if (ap != null) {
				ap.setAttributeMarkColor(key, toColor(null, modification, key));
			}
		}		
	}

	/**
	 * A null modification restores the cached original backgrounds.
	 */
	public void resetColors() {
		markAttribute("_id", null);
		markAttribute("_name", null);
		markAttribute("_description", null);
		if (ap != null)
			ap.resetColors();
	}

}
