/*
 * Edits the base requirements of one Requirement, held as qualified IDs in a working list,
 * baseReqIds. setRequirement copies the requirement's base nodes into that list and hands the list
 * to a flat tree viewer. The tree's content provider resolves each ID to a node through the
 * requirement's tree database. The Add button opens a requirement selection dialog and appends the
 * chosen ID unless it is already listed; the Delete key, the context menu item and the Remove
 * button share one removal listener. Each change fires SWT.Modify on the panel, and isChanged
 * compares the working list with the requirement's stored base nodes.
 */
package com.galdafen.requality.eclipse.editors.panels;

import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.eclipse.dialogs.SelectNodeDialog;
import com.galdafen.requality.eclipse.dialogs.SelectReqDialog;
import com.galdafen.requality.nodetypes.Requirement;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.ITreeSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.ui.model.WorkbenchLabelProvider;

public class BaseRequirementPanel extends AbstractPanel {

	private static final String EDIT_BASES = "Base requirements:";
	/**
	 * Used as the tree's height hint, in pixels.
	 */
	private static final int HEIGHT_MULT = 100;

	private static final String BUT_ADD = "Add...";
	private static final String BUT_REMOVE = "Remove...";

	private static String TITLE_ADD_BASE = "Add base requirement";
	private static String TITLE_REMOVE_BASE = "Remove base requirement";

	private TreeViewer basesTree; // tree with BASE REQUIREMENTS

	private Button addBaseButton = null;
	private Button removeBaseButton = null;
	private Menu basesMenu = null;
	private MenuItem removeBaseItem = null;

	// PRIVATE STORAGE

	private Requirement requirement; // edit node
	/**
	 * Working list of qualified IDs and the viewer's input, so refreshing the tree after changing
	 * the list displays the edit.
	 */
	private List<String> baseReqIds = new ArrayList<String>();

	// CONSTRUCTOR
	public BaseRequirementPanel(Composite parent, int style) {
		super(parent, style);

		setLayout(new GridLayout());

		// label
		new Label(this, SWT.NONE).setText(EDIT_BASES);
		
		// Composite Tree + button
		Composite baseCont = new Composite(this, SWT.NONE);
		baseCont.setLayout(new GridLayout(2, false));
		baseCont.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		// Tree view
		basesTree = new TreeViewer(baseCont);
		GridData layautData = new GridData(GridData.FILL_HORIZONTAL);
		layautData.heightHint = HEIGHT_MULT;
		this.basesTree.getControl().setLayoutData(layautData); // Horizontal

		// Listener content
		basesTree.setContentProvider(baseReqContentProvider);

		// LabelProvider
		basesTree.setLabelProvider(WorkbenchLabelProvider
				.getDecoratingWorkbenchLabelProvider());

		// Add link listener
		basesTree.getControl().addListener(SWT.KeyDown, removeBaseLink);

		// create context menu for removing....
		basesMenu = new Menu(basesTree.getControl());
		basesTree.getControl().setMenu(basesMenu);

		removeBaseItem = new MenuItem(basesMenu, SWT.NONE);
		removeBaseItem.setText(TITLE_REMOVE_BASE);
		removeBaseItem.addListener(SWT.Selection, removeBaseLink);

		// Buttons Composite
		Composite parsButtons = new Composite(baseCont, SWT.NONE);
		parsButtons.setLayout(new GridLayout());
		parsButtons.setLayoutData(
				new GridData(GridData.FILL_VERTICAL));

		addBaseButton = new Button(parsButtons, SWT.PUSH);
		addBaseButton.setText(BUT_ADD);
		addBaseButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		addBaseButton.setToolTipText(TITLE_ADD_BASE);

		removeBaseButton = new Button(parsButtons, SWT.PUSH);
		removeBaseButton.setText(BUT_REMOVE);
		removeBaseButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		removeBaseButton.setToolTipText(TITLE_REMOVE_BASE);

		// Add link listener

		addBaseButton.addListener(SWT.Selection, addBaseLink);
		// The button, the context menu item and the Delete key all go through removeBaseLink,
		// which filters on the event type itself.
		removeBaseButton.addListener(SWT.Selection, removeBaseLink);

		// Called last because updateUI reads removeBaseButton and basesTree, which must already
		// exist.
		initModifyListener();
	}

	protected void updateUI() {
		// Any non-empty selection enables Remove, though the handler acts only on the first
		// selected element.
		removeBaseButton.setEnabled(!basesTree.getSelection().isEmpty());
	}

	@Override
	protected void initModifyListener() {

		updateUI();

		basesTree.addSelectionChangedListener(new ISelectionChangedListener() {

			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				updateUI();
			}
		});
	}

	@Override
	public boolean isChanged() {
		// Relies on setRequirement having stored the requirement. The result comes from equals on
		// the collection returned by getBaseNodes, compared with the working list.
		return !this.requirement.getBaseNodes().equals(this.baseReqIds);
	}

	public List<String> getBaseReqIds() {
		// Returns the live working list, not a copy, so changes made by a caller affect both the
		// tree and isChanged.
		return baseReqIds;
	}

	private Listener addBaseLink = new Listener() {
		@Override
		public void handleEvent(Event event) {
			// Handle add
			if (event.type == SWT.KeyDown && event.keyCode == SWT.INSERT
					|| event.type == SWT.Selection) {
				// The dialog browses the same tree database that the content provider resolves IDs
				// against.
				SelectNodeDialog selDialog = new SelectReqDialog(getShell(),
						requirement.getTreeDB());

				if (selDialog.open() == Dialog.OK) {
					// Add requirement to list
					Requirement selected = (Requirement) selDialog.getResult();
					if (selected != null) {
						// Rejecting duplicates by qualified ID keeps each ID at most once, so
						// List.remove in the removal handler drops exactly one entry.
						if (baseReqIds.contains(selected.getQualifiedId())) {
							MessageDialog.openInformation(getShell(),
									"Duplicate base requirement",
									"Base requirement is already in list");
						} else {
							// Appending and then refreshing makes the content provider resolve the
							// new ID into a row.
							baseReqIds.add(selected.getQualifiedId());
							basesTree.refresh();
							notifyListeners(SWT.Modify, new Event());
						}
					}
				}
			}
		}
	};

	Listener removeBaseLink = new Listener() {
		// Handle removal
		public void handleEvent(Event event) {
			// Needs both an accepted trigger and a tree selection before anything is removed.
			if ((event.type == SWT.KeyDown
					&& event.keyCode == SWT.DEL
					|| event.type == SWT.Selection)
					&& basesTree.getSelection() instanceof ITreeSelection) {
				ITreeSelection treeSel = (ITreeSelection) basesTree
						.getSelection();
				// Only the first selected element is removed, and only if it is a Requirement.
				if (treeSel.getFirstElement() instanceof Requirement) {
					Requirement selReq = (Requirement) treeSel
							.getFirstElement();
					baseReqIds.remove(selReq.getQualifiedId());
					notifyListeners(SWT.Modify, new Event());
					basesTree.refresh();
					basesTree.getControl().setFocus();
				}
			}
		}
	};

	public void setRequirement(Requirement req) {
		this.requirement = req;
		
		// The requirement is stored before this check, so isChanged still has it after the widgets
		// are disposed.
		if (isDisposed())
			return;

		// The copy means that edits in this panel never change the requirement's own collection.
		this.baseReqIds = new ArrayList<String>(req.getBaseNodes());
		basesTree.setInput(baseReqIds);		
	}

	private ITreeContentProvider baseReqContentProvider = new ITreeContentProvider() {
		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		}

		public void dispose() {
		}

		public Object[] getElements(Object element) {
			return getChildren(element);
		}

		public boolean hasChildren(Object element) {
			// Every node is a leaf, so the tree shows a flat list.
			return false;
		}

		public Object getParent(Object element) {
			return null;
		}

		public Object[] getChildren(Object parentElement) {
			if (parentElement instanceof List<?>) {
				@SuppressWarnings("unchecked")
				List<String> listIds = (List<String>) parentElement;
				List<TreeNode> result = new ArrayList<TreeNode>();

				for (String baseId : listIds) {
					// Each ID is looked up in the requirement's tree database, in list order; this
					// needs setRequirement to have stored the requirement.
					result.add(requirement.getTreeDB().getNode(
							baseId));
				}

				return result.toArray(new TreeNode[0]);
			} else
				return null;
		}
	};
}
