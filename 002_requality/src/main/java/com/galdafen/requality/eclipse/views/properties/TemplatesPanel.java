/*
 * Provides a panel where the user picks a node type in a combo and manages the template nodes of
 * that type in a TreeDB. The tree lists only templates whose type equals filteredType, plus one
 * String placeholder that stands for the default (no active template), and the active one is shown
 * in bold. Create, extract, edit, remove and set-active each run inside a database transaction
 * that is committed or rolled back. The panel shows no templates until setTreeDB supplies a
 * database, since db is never assigned in the constructor. As a tree listener, it refreshes when
 * children of the templates folder are created or deleted, and reloads fully when the folder's
 * "_active_templates" attribute changes.
 */
package com.galdafen.requality.eclipse.views.properties;

import com.galdafen.requality.core.CoreUtils;
import com.galdafen.requality.core.ITreeChangeListener;
import com.galdafen.requality.core.ITreeNodeFilter;
import com.galdafen.requality.core.NodeDesc;
import com.galdafen.requality.core.TreeDB;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.core.TreeNodeChangeEvent;
import com.galdafen.requality.eclipse.core.TreesTracker;
import com.galdafen.requality.eclipse.ui.cnf.RequalitySorter;
import com.galdafen.requality.eclipse.ui.dialogs.EditElementDialog;
import com.galdafen.requality.eclipse.ui.dialogs.SelectNodeFromRequirementsTree;
import com.galdafen.requality.nodetypes.NodeType;
import com.galdafen.requality.nodetypes.Requirement;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.IFontProvider;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.ui.model.WorkbenchLabelProvider;

public class TemplatesPanel implements ITreeChangeListener {
	protected TreeViewer nodeTree = null;
	/** preferred tree width */
	private static int TREE_WIDTH = 250;
	/** preferred tree height */
	private static int TREE_HEIGHT = 300;
	/**
	 * Sorted names of the node types that may have templates; combo item indices map directly into
	 * this list, and it is built once by getTypesList.
	 */
	private List<String> types = null;

	private Composite newPar;
	private Button setsel;
	private Button createt;
	private Button editt;
	private Combo templlist;
	private Button removeB;
	private TreeDB db;
	/**
	 * Single label provider reused by the viewer; it also owns the lazily created bold font.
	 */
	private DecorationProvider lprovider = new DecorationProvider();
	/**
	 * Current node type; the content provider, the extract dialog filters, button enablement and
	 * the bold font all compare against it.
	 */
	private String filteredType = "Requirement";

	/**
	 * Each call returns a new provider with its own db field, taken from the viewer input; the
	 * resulting tree is flat, one level below the input.
	 */
	protected ITreeContentProvider getContentProvider() {
		return new ITreeContentProvider() {
			private TreeDB db;

			@Override
			public void inputChanged(Viewer viewer, Object oldInput,
					Object newInput) {
				// A null input keeps the previously known db.
				if (newInput == null) {
					return;
				}
				if (newInput instanceof TreeDB) {
					this.db = (TreeDB) newInput;
				} else {
					// Any input that is not a TreeDB is treated as a TreeNode, and its database is
					// used.
					this.db = ((TreeNode) newInput).getTreeDB();
				}

			}

			@Override
			public void dispose() {
				// Detaches the panel from the database that setTreeDB registered it with.
				this.db.removeListener(TemplatesPanel.this);
			}

			@Override
			public boolean hasChildren(Object element) {
				// Template nodes are neither a TreeDB nor the root node, so getElements returns
				// nothing for them and they show as leaves.
				if (getElements(element).length > 0) {
					return true;
				}
				return false;
			}

			@Override
			public Object getParent(Object element) {
				return db;
			}

			@Override
			public Object[] getElements(Object inputElement) {
				// Elements exist only for the database itself or its root node. Example: with
				// filteredType "Requirement" and templates of types Requirement and X, only the
				// Requirement templates plus the placeholder are returned.
				if ((db != null)
						&& ((inputElement instanceof TreeDB) || db.getRootNode()
								.equals(inputElement))) {
					List<Object> filteredTemplates = new ArrayList<Object>();
					for (TreeNode node : db.getTemplates()) {
						if (filteredType.equals(node.getType())) {
							filteredTemplates.add(node);
						}
					}
					// The placeholder is always appended, so the list is never empty; the label
					// provider shows any String as "Empty(Default)".
					filteredTemplates.add("Empty(Default)");
					return filteredTemplates.toArray();
				}
				return new Object[] {};
			}

			@Override
			public Object[] getChildren(Object parentElement) {
				return getElements(parentElement);
			}
		};
	}

	public TemplatesPanel(final Composite parent) {
		// Stretch this panel's parent only when the grandparent lays out with a grid.
		if (parent.getParent().getLayout() instanceof GridLayout) {
			parent.setLayoutData(new GridData(GridData.FILL_BOTH));
		}
		this.newPar = new Composite(parent, SWT.None);
		GridLayout gl = new GridLayout(1, false);
		gl.marginWidth = 0;
		gl.marginHeight = 0;
		this.newPar.setLayout(gl);
		if (parent.getLayout() instanceof GridLayout) {
			newPar.setLayoutData(new GridData(GridData.FILL_BOTH));
		}
		{
			Composite header = new Composite(newPar, SWT.None);
			header.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			header.setLayout(new GridLayout(2, false));
			new Label(header, SWT.None).setText("Select Node Type");
			templlist = new Combo(header, SWT.READ_ONLY);
			templlist.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			templlist.addSelectionListener(new SelectionListener() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					// The index is valid in types because updateTemplatesList adds the combo items
					// in the same order.
					int sel = templlist.getSelectionIndex();
					if (sel > -1) {
						String s = types.get(sel);
						filteredType = s;
						nodeTree.refresh();
					}
					// Button state is recomputed even when the combo has no selection.
					correctButtonsEnabledState();
				}

				@Override
				public void widgetDefaultSelected(SelectionEvent e) {

				}
			});
		}
		Group mainG = new Group(newPar, SWT.None);
		mainG.setLayoutData(new GridData(GridData.FILL_BOTH));
		gl = new GridLayout(1, false);
		gl.marginWidth = 0;
		gl.marginHeight = 0;
		mainG.setLayout(gl);
		{
			Composite tbuttons = new Composite(mainG, SWT.None);
			GridLayout l = new GridLayout(2, false);
			l.marginHeight = 0;
			l.marginWidth = 0;
			tbuttons.setLayout(l);
			tbuttons.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			createt = new Button(tbuttons, SWT.None);
			createt.setText("Create template");
			createt.setEnabled(true);
			createt.addListener(SWT.Selection, new Listener() {
				@Override
				public void handleEvent(Event event) {
					// The new template takes the combo's type, and the templates folder is ensured
					// before the transaction starts. If startTransaction returns false, nothing is
					// created, but the tree is still refreshed.
					int sel = templlist.getSelectionIndex();
					String type = types.get(sel);
					db.getOrCreateTemplatesFolder();
					if (db.startTransaction("Create template of '"
							+ CoreUtils.splitWords(type) + "' type.")) {
						TreeNode node = db.createTemplate(type);
						EditElementDialog eed = new EditElementDialog(
								parent.getShell(), node, "Create "
										+ db.getNodeType(type)
												.getVisibleClassName()
										+ " template", true);
						// OK saves the edited attributes and commits; cancel rolls back, which
						// discards the created node as well.
						if (eed.open() == Dialog.OK) {
							node.saveAttributes();
							db.commit();
						} else {
							db.rollback();
						}
					}
					nodeTree.refresh();
				}
			});
			removeB = new Button(tbuttons, SWT.None);
			removeB.setText("Extract template");
			removeB.addListener(SWT.Selection, new Listener() {
				@Override
				public void handleEvent(Event event) {
					// Extract lets the user choose an existing node of filteredType from the
					// requirements tree and turn it into a template.
					SelectNodeFromRequirementsTree sn = new SelectNodeFromRequirementsTree(
							parent.getShell(), db) {
					};
					// Keeps a non-restricted node if it or any descendant has filteredType.
					// Results are memoised per dialog in enTree, so each subtree is evaluated
					// once; for example, a folder holding one Requirement is cached as true as
					// soon as that child answers true.
					sn.setContentFilter(new ITreeNodeFilter() {
						private Map<TreeNode, Boolean> enTree = new HashMap<TreeNode, Boolean>();

						@Override
						public boolean select(TreeNode node) {
							if (node.isRestricted()) {
								return false;
							}
							if (enTree.containsKey(node)) {
								return enTree.get(node);
							}
							if (node.getType().equals(filteredType)) {
								enTree.put(node, true);
								return true;
							}
							for (TreeNode node2 : node.getSortedChildren()) {
								if (select(node2)) {
									enTree.put(node, true);
									return true;
								}
							}
							enTree.put(node, false);
							return false;
						}
					});
					sn.setFilter(new ITreeNodeFilter() {
						@Override
						public boolean select(TreeNode node) {
							// Hides a node whose type differs from filteredType when the tree
							// logic's canBeChildOf(filteredType, type) is false.
							if (((!node.getType().equals(filteredType)) && (!node
									.getTreeDB()
									.getTreeLogic()
									.canBeChildOf(filteredType, node.getType())))) {
								return false;
							}
							return true;
						}
					});
					sn.setEnablementFilter(new ITreeNodeFilter() {
						@Override
						public boolean select(TreeNode node) {
							// Only nodes of exactly filteredType can be chosen.
							return node.getType().equals(filteredType);
						}
					});
					int res = sn.open();
					if (res == Dialog.OK) {
						TreeNode node = sn.getResult();
						// The template is extracted under the node's name or id, and the
						// transaction is committed.
						node.getTreeDB().getOrCreateTemplatesFolder();
						if (node.getTreeDB().startTransaction(
								"Extract Template '" + node.getNameOrId()
										+ "'")) {
							if (node != null) {
								node.getTreeDB().extractTemplate(node,
										node.getNameOrId());
							}
							node.getTreeDB().commit();
						}
					}
					// The tree is refreshed whether the dialog was confirmed or cancelled.
					nodeTree.refresh(true);
				}
			});
			removeB.setEnabled(true);
		}
		new Label(mainG, SWT.None).setText("List of templates:");
		Composite list = new Composite(mainG, SWT.None);
		list.setLayoutData(new GridData(GridData.FILL_BOTH));
		GridLayout l = new GridLayout(2, false);
		l.marginHeight = 0;
		l.marginWidth = 0;
		list.setLayout(l);
		nodeTree = new TreeViewer(list);
		GridData gd = new GridData(GridData.FILL_BOTH);
		gd.widthHint = TREE_WIDTH;
		gd.horizontalSpan = 2;
		nodeTree.getControl().setLayoutData(gd);
		nodeTree.setLabelProvider(getLabelProvider());
		nodeTree.setAutoExpandLevel(2);
		nodeTree.setComparator(new RequalitySorter() {
			@Override
			public int compare(Viewer viewer, Object e1, Object e2) {
				// Comparisons that involve the String placeholder return -1 without consulting
				// RequalitySorter; pairs of nodes use RequalitySorter.
				if (e1 instanceof String) {
					return -1;
				}
				if (e2 instanceof String) {
					return -1;
				}
				return super.compare(viewer, e1, e2);
			}
		});
		// db has not been assigned yet at this point, so the input is normally provided later by
		// setTreeDB.
		if (db != null) {
			nodeTree.setInput(db);
		}
		nodeTree.setContentProvider(getContentProvider());
		nodeTree.getControl().setLayoutData(
				new GridData(GridData.FILL_BOTH));
		nodeTree.addSelectionChangedListener(new ISelectionChangedListener() {
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				// updateTemplListSel enables edit and remove for any selected node;
				// correctButtonsEnabledState then limits edit to nodes of filteredType and enables
				// set-active.
				updateTemplListSel();
				correctButtonsEnabledState();
			}
		});
		nodeTree.addDoubleClickListener(new IDoubleClickListener() {

			@Override
			public void doubleClick(DoubleClickEvent event) {
				callEditTemplate();
			}
		});
		Composite buttons2 = new Composite(list, SWT.None);
		l = new GridLayout(1, false);
		l.marginHeight = 0;
		l.marginLeft = 0;
		buttons2.setLayout(l);
		buttons2.setLayoutData(new GridData(SWT.RIGHT, SWT.TOP, false, true));
		gd = new GridData(SWT.LEFT, SWT.CENTER, true, false);
		gd.widthHint = 100;
		editt = new Button(buttons2, SWT.None);
		editt.setText("Edit");
		editt.setEnabled(false);
		editt.setLayoutData(gd);
		editt.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				callEditTemplate();
			}
		});
		gd = new GridData(SWT.LEFT, SWT.CENTER, true, false);
		gd.widthHint = 100;
		removeB = new Button(buttons2, SWT.None);
		removeB.setText("Remove");
		removeB.setLayoutData(gd);
		removeB.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				// Removes the first selected template in one transaction, then clears any
				// active-template entry that still refers to its id.
				StructuredSelection ss = (StructuredSelection) nodeTree
						.getSelection();
				if ((ss != null) && (!ss.isEmpty())) {
					TreeNode node = (TreeNode) ss.getFirstElement();
					node.getTreeDB().getOrCreateTemplatesFolder();
					if (node.getTreeDB().startTransaction(
							"Remove template " + node.getId())) {
						node.getTreeDB().removeNode(node);
						// For every type key whose active template value matches the removed id,
						// the active template of the removed node's type is reset to null, which
						// means the default.
						for (String s : node.getTreeDB()
								.getActiveTemplates().keySet()) {
							if (node.getTreeDB()
									.getActiveTemplates()
									.get(s)
									.contains(node.getId())
									&& (node.getTreeDB().getActiveTemplates()
											.get(s).equals(node.getId()))) {
								node.getTreeDB().setActiveTemplate(node.getType(), null);
							}
						}
						node.getTreeDB().commit();
					}
					nodeTree.refresh(true);
					// Set-active is disabled again because the removed element can no longer be
					// chosen.
					clearSelection();
				}
			}
		});
		gd = new GridData(SWT.LEFT, SWT.CENTER, true, false);
		gd.widthHint = 100;
		setsel = new Button(buttons2, SWT.None);
		setsel.setText("Set as active");
		setsel.setLayoutData(gd);
		setsel.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				// A TreeNode selection supplies its id; selecting the placeholder leaves id null,
				// which makes the default active. For example, the placeholder under type X yields
				// the transaction name "Change 'X' template 'to Default'".
				TreeSelection ts = (TreeSelection) nodeTree.getSelection();
				if (ts != null) {
					String id = null;
					Object o = ts.getFirstElement();
					// Remove is enabled only when the selection is an actual template node.
					removeB.setEnabled(false);
					if (o != null) {
						if (o instanceof TreeNode) {
							removeB.setEnabled(true);
							id = ((TreeNode) o).getId();
						}
						db.getOrCreateTemplatesFolder();
						if (db.startTransaction("Change '"
								+ CoreUtils.splitWords(filteredType)
								+ "' template '" + "to "
								+ ((id == null) ? "Default" : id) + "'")) {
							db.setActiveTemplate(filteredType, id);
							db.commit();
						}
					}
					nodeTree.refresh();
				}
				// The combo is rebuilt afterwards and keeps filteredType selected.
				updateTemplatesList(db);
			}
		});
		if (db != null) {
			updateTemplatesList(db);
			templlist.select(types.indexOf(filteredType));
		}
		// Set-active starts disabled until the user selects something in the tree.
		clearSelection();
	}

	/** opens the editor for the selected template */
	protected void callEditTemplate() {
		// Only a TreeNode selection opens the editor; the placeholder and an empty selection do
		// nothing.
		TreeSelection sel = (TreeSelection) nodeTree.getSelection();
		if ((sel != null) && (!sel.isEmpty())
				&& (sel.getFirstElement() instanceof TreeNode)) {
			TreeNode node = (TreeNode) sel.getFirstElement();
			if (node != null) {
				openEditor(node);
			}
		}
	}

	/** selections were changed, correct enablement of buttons */
	protected void correctButtonsEnabledState() {
		// Create is always enabled, and edit only for a selected node of filteredType. Set-active
		// is enabled at the end whatever the selection.
		setsel.setEnabled(false);
		createt.setEnabled(true);
		String tplType = filteredType;
		StructuredSelection s = (StructuredSelection) nodeTree.getSelection();
		editt.setEnabled(false);
		if ((s != null) && (!s.isEmpty())
				&& (s.getFirstElement() instanceof TreeNode)) {
			TreeNode selected = (TreeNode) s.getFirstElement();
			if (selected != null) {
				if (selected.getType().equals(tplType)) {
					editt.setEnabled(true);
				}
			}
		}
		setsel.setEnabled(true);
	}

	/** selections were changed, correct enablement of buttons */
	protected boolean updateTemplListSel() {
		// Returns true and enables remove and edit when the first selected element is a TreeNode;
		// otherwise both stay disabled.
		TreeSelection ts = (TreeSelection) nodeTree.getSelection();
		editt.setEnabled(false);
		removeB.setEnabled(false);
		if ((ts != null) && (!ts.isEmpty())
				&& (ts.getFirstElement() instanceof TreeNode)) {
			TreeNode node = (TreeNode) ts.getFirstElement();
			if (node != null) {
				removeB.setEnabled(true);
				editt.setEnabled(true);
				return true;
			}
		}
		return false;
	}

	public void clearSelection() {
		// Only disables set-active; the viewer's own selection is left unchanged.
		setsel.setEnabled(false);
	}

	protected String getSelectedTemplType() {
		// Returns the type of the selected template node, or null for the placeholder or an empty
		// selection.
		TreeSelection ts = (TreeSelection) nodeTree.getSelection();
		if ((ts != null) && (!ts.isEmpty())
				&& (ts.getFirstElement() instanceof TreeNode)) {
			TreeNode node = (TreeNode) ts.getFirstElement();
			if (node != null) {
				return node.getType();
			}
		}
		return null;
	}

	/** get the sorted list of node types that can have templates */
	private List<String> getTypesList(TreeDB database) {
		// The list is computed only once; later calls, including calls with another database,
		// return the cached list.
		if (types == null) {
			// TreeSet keeps the type names sorted alphabetically and without duplicates.
			Set<String> typeSet = new TreeSet<String>();
			for (String s : database.getTypes().keySet()) {
				if (database.getTreeLogic().canBeTemplate(s)) {
					try {
						// Each candidate type's class is instantiated reflectively through its
						// (TreeDB, UUID) constructor with a random UUID, so that the actual
						// instance can be checked. Restricted instances are excluded, and so are
						// types whose class is plain TreeNode.
						TreeNode node = (TreeNode) ((NodeType) database.getTypes().get(s))
								.getTypeClass()
								.getConstructor(TreeDB.class, UUID.class)
								.newInstance(database, UUID.randomUUID());
						if ((node != null)
								&& (!node.isRestricted())
								&& (!node.getClass().equals(TreeNode.class))
								&& node.getTreeDB().getTreeLogic()
										.canBeTemplate(s)) {
							typeSet.add(s);
						}
					} catch (InstantiationException e) {
						// Any reflective failure is printed and that type is left out of the list.
						e.printStackTrace();
					} catch (IllegalAccessException e) {
						e.printStackTrace();
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					} catch (SecurityException e) {
						e.printStackTrace();
					} catch (InvocationTargetException e) {
						e.printStackTrace();
					} catch (NoSuchMethodException e) {
						e.printStackTrace();
					}

				}
			}
			types = new ArrayList<String>();
			types.addAll(typeSet);
		}
		return types;
	}

	/** fill the node type combo and restore its selection */
	private void updateTemplatesList(TreeDB database) {
		// Rebuilds the combo from the cached types so that item indices match types.
		templlist.removeAll();
		Set<String> alltypes = new TreeSet<String>();
		for (String s : getTypesList(database)) {
			templlist.add(s);
		}
		// If filteredType is not in the list, indexOf gives -1, which the combo ignores, so it
		// stays unselected.
		templlist.select(types.indexOf(filteredType));
		updateTemplListSel();
	}

	protected void openEditor(final TreeNode node) {
		// The transaction is opened here and closed here: cancel rolls it back, and any other
		// dialog result commits it and refreshes the edited node's row.
		if (node.getTreeDB().startTransaction(
				"Change template '" + node.getId() + "'(" + node.getType()
						+ ")")) {
			// The default labels are copied so that only this dialog's id label is changed.
			Map<String, String> labels = new HashMap<String, String>(
					ElementViewPanel.getDefaultLabels());
			labels.put("idLabel", "Template Id:");
			EditElementDialog eed = new EditElementDialog(nodeTree.getTree()
					.getShell(), node, "Edit template '" + node.getId() + "'("
					+ node.getType() + ")", true, labels);
			eed.setTransactionIgnore(true);
			if (eed.open() == Dialog.CANCEL) {
				node.getTreeDB().rollback();
			} else {
				node.getTreeDB().commit();
				nodeTree.refresh(node);
			}
		}

	}

	protected ILabelProvider getLabelProvider() {
		return lprovider;
	}

	public void setTreeDB(final TreeDB database) {
		// Moves the listener registration from the old database to the new one; the new database
		// must not be null, because addListener is called on it directly.
		if (db != null) {
			db.removeListener(this);
		}
		db = database;
		db.addListener(this);
		nodeTree.setInput(db);
		nodeTree.refresh(true);
		if (db != null) {
			updateTemplatesList(db);
		}
	}

	/**
	 * Moves do not affect the template list.
	 */
	public void moved(TreeNode node, TreeNode oldParent, boolean internal) {
	}

	public void deleted(NodeDesc nodeDesc, boolean internal) {
		// Refreshes only when the deleted node's parent was the templates folder.
		if ((db != null)
				&& (nodeDesc.getParentUUId().equals(db
						.getOrCreateTemplatesFolder().getUUId()))) {
			nodeTree.refresh();
			clearSelection();
		}
	}

	public void created(TreeNode node, boolean internal) {
		// Refreshes only when the new node was created directly in the templates folder.
		if ((db != null)
				&& (node.getParentUUId().equals(db.getOrCreateTemplatesFolder()
						.getUUId()))) {
			nodeTree.refresh();
			clearSelection();
		}
	}

	public void setSelectedType(String type) {
		// filteredType changes even if the type is unknown, but the combo and tree update only
		// when it is found in types, which must already have been built by setTreeDB.
		filteredType = type;
		for (int i = 0; i < types.size(); i++) {
			if (types.get(i).equals(filteredType)) {
				templlist.select(i);
				nodeTree.refresh();
				break;
			}
		}
	}

	/**
	 * Labels the tree elements, shows the root requirement with its project image, and uses a bold
	 * font for the active template.
	 */
	private class DecorationProvider extends LabelProvider implements
			IFontProvider {

		/**
		 * Created on first use and disposed with the provider, so at most one bold font exists per
		 * provider.
		 */
		private Font boldFont = null;

		@Override
		public void dispose() {
			if (boldFont != null) {
				boldFont.dispose();
				boldFont = null;
			}
			super.dispose();
		}

		public Image getImage(Object element) {
			if (element == null) {
				return null;
			}
			if (element instanceof Requirement) {
				Requirement req = (Requirement) element;
				// The node with qualified id "/Requirements" shows the image of the project that
				// holds its resource.
				if (req.getQualifiedId().equals("/Requirements")) {
					return WorkbenchLabelProvider.getDecoratingWorkbenchLabelProvider().getImage(TreesTracker.getResourceByNode(req).getProject());					
				}
			}
			return WorkbenchLabelProvider.getDecoratingWorkbenchLabelProvider().getImage(element);
		}

		@Override
		public String getText(Object element) {
			if (element instanceof String) {
				return "Empty(Default)";
			}
			if (element instanceof TreeNode) {
				TreeNode nd = (TreeNode) element;
				return nd.getId();
			}
			return WorkbenchLabelProvider.getDecoratingWorkbenchLabelProvider().getText(element);
		}


		@Override
		public Font getFont(Object element) {
			// Bold applies when the element's id equals the active template's id for filteredType,
			// or when the element is not a node and no template is active. For example, the
			// placeholder is bold exactly while the default is in effect.
			String id = null;
			String templ = null;
			TreeNode node = db.getActiveTemplate(filteredType);
			if (node != null) {
				templ = node.getId();
			}
			if (element instanceof TreeNode) {
				id = ((TreeNode) element).getId();
			}

			if (((id != null) && (id.equals(templ)))
					|| ((id == null) && (templ == null))) {
				if (boldFont == null) {
					Font f = nodeTree.getControl().getFont();
					// Copies the tree's first font data and adds the bold style, keeping the face
					// and size.
					FontData fd = new FontData(f.getFontData()[0].toString());
					fd.setStyle(fd.getStyle() | SWT.BOLD);
					boldFont = new Font(f.getDevice(), fd);
				}
				return boldFont;
			}
			return null;
		}

	}

	public Composite getComposite() {
		return newPar;
	}

	@Override
	public void changed(TreeNode node, Set<String> params, boolean internal) {
		// Only a change to the templates folder's "_active_templates" attribute triggers a full
		// reload through setTreeDB, which re-registers the listener, refreshes the tree and
		// rebuilds the combo.
		if (node.getUUId().equals(
				node.getTreeDB().getOrCreateTemplatesFolder().getUUId())) {
			if (params.contains("_active_templates")) {
				setTreeDB(node.getTreeDB());
			}
		}

	}

	@Override
	public void changed(List<TreeNodeChangeEvent> changes) {
		// In every event, argument 0 is the internal flag; CHANGE events carry the changed
		// parameter set in argument 1, and MOVE events carry the old parent there.
		for (TreeNodeChangeEvent ce : changes) {
			switch (ce.getType()) {
			case CREATE:
				created(ce.getTreeNodeTarget(), (Boolean) ce.getArguments()[0]);
				break;
			case DELETE:
				deleted(ce.getNodeDescTarget(), (Boolean) ce.getArguments()[0]);
				break;
			case CHANGE:
				changed(ce.getTreeNodeTarget(), (Set<String>) ce.getArguments()[1],
						(boolean) ce.getArguments()[0]);
				break;
			case MOVE:
				moved(ce.getTreeNodeTarget(), (TreeNode) ce.getArguments()[1],
						(boolean) ce.getArguments()[0]);
				break;
			}
		}
	}

}
