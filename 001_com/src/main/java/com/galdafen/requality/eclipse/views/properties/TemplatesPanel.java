/*
 * Shows the templates stored in a TreeDB for one node type and lets the user create, extract,
 * edit, remove and mark a template as active for that type. The type chosen in the combo is kept
 * in filteredType, which drives the content provider's filtering, the bold marking of the active
 * template, the Edit button state and the filters of the extract dialog. Each change opens a
 * transaction on the TreeDB, commits or rolls back, and then refreshes the viewer. The panel
 * registers itself as a tree listener in setTreeDB and refreshes when nodes under the templates
 * folder are created or deleted, or when that folder's active-templates attribute changes. db is
 * still null while the constructor runs, so the tree input and the type combo are only filled once
 * setTreeDB is called.
 */
package com.galdafen.requality.eclipse.views.properties;

import com.galdafen.requality.core.ChangesSet;
import com.galdafen.requality.core.CoreUtils;
import com.galdafen.requality.core.ITreeChangeListener;
import com.galdafen.requality.core.ITreeNodeFilter;
import com.galdafen.requality.core.Moment;
import com.galdafen.requality.core.TreeDB;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.core.TreeNodeChangeEvent;
import com.galdafen.requality.core.attribute.Attribute;
import com.galdafen.requality.eclipse.core.EclipseTracker;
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
import org.eclipse.jface.window.Window;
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

	private static int TREE_WIDTH = 250;

	/**
	 * Sorted list of template-capable type names, built once by getTypesList; its indices match
	 * the combo items, so a combo index can be used directly as a list index.
	 */
	private List<String> types = null;

	private Composite newPar;
	private Button setsel;
	private Button createt;
	private Button editt;
	private Combo templlist;
	private Button removeB;

	/**
	 * Database shown by the panel; assigned only in setTreeDB, which also registers this panel as
	 * its listener.
	 */
	private TreeDB db;

	private class DecorationProvider extends LabelProvider implements
			IFontProvider {

		@Override
		public Image getImage(Object element) {
			if (element == null)
				return null;
			if (element instanceof Requirement) {
				Requirement req = (Requirement) element;
				// The root requirements node is drawn with the icon of the project that holds its
				// resource, not with its own node icon.
				if (req.getQualifiedId().equals("/Requirements")) {
					return WorkbenchLabelProvider.getDecoratingWorkbenchLabelProvider()
							.getImage(EclipseTracker.getResourceByNode(req).getProject());
				}
			}

			return WorkbenchLabelProvider
					.getDecoratingWorkbenchLabelProvider().getImage(element);
		}

		@Override
		public String getText(Object element) {
			// The only String element is the default placeholder that getElements appends.
			if (element instanceof String)
				return "Empty(Default)";
			if (element instanceof TreeNode) {
				TreeNode node = (TreeNode) element;
				return node.getId();
			}
			return WorkbenchLabelProvider
					.getDecoratingWorkbenchLabelProvider().getText(element);
		}
		
		/**
		 * Created lazily by getFont and owned by this provider, so dispose must release it.
		 */
		private Font boldFont;

		@Override
		public void dispose() {
			if (boldFont != null) {
				boldFont.dispose();
				boldFont = null;
			}
			super.dispose();
		}

		// The active template (or the default entry when none is active) is shown in bold
		@Override
		public Font getFont(Object element) {
			String id=null;
			String templ=null;
			TreeNode node = db.getActiveTemplate(filteredType);
			if(node!=null) 
				templ=node.getId();
			if(element instanceof TreeNode)
				id = ((TreeNode) element).getId();
			// Bold when the element's id equals the active template id, or when both are null,
			// which is the case for the default placeholder while no template is active. Example:
			// with active template "T1" only node T1 is bold; with none active the
			// "Empty(Default)" entry is bold.
			if(id==null&&templ==null||id!=null&&id.equals(templ)) {
				if (boldFont == null || boldFont.isDisposed()) {
					Font font = nodeTree.getControl().getFont();
					// Copies the first FontData of the viewer's font through its string form and
					// ORs in SWT.BOLD, so the bold font matches the tree font's face and size.
					FontData fontData = new FontData(font.getFontData()[0].toString());
				    fontData.setStyle(fontData.getStyle() | SWT.BOLD);
					boldFont = new Font(font.getDevice(), fontData);
				}
				return boldFont;
			}
			return null;
		}
	}

	private DecorationProvider lprovider = new DecorationProvider();

	/**
	 * Currently shown node type, starting at "Requirement"; the combo and setSelectedType change
	 * it, followed by a refresh.
	 */
	private String filteredType="Requirement";

	protected ITreeContentProvider getContentProvider() {
		return new ITreeContentProvider() {
			// Separate from the panel's db field; taken from the viewer input, either directly or
			// through the input node's getTreeDB.
			private TreeDB db;

			public void inputChanged(Viewer viewer, Object oldInput,
					Object newInput) {
				if (newInput == null)
					return;
				if (newInput instanceof TreeDB)
					db = (TreeDB) newInput;
				else
					db = ((TreeNode) newInput).getTreeDB();
			}

			public void dispose() {
				db.removeListener(TemplatesPanel.this);
			}

			public boolean hasChildren(Object element) {
				// Template nodes are neither the db nor its root, so getElements returns nothing
				// for them and the tree stays one level deep.
				return getElements(element).length > 0;
			}

			public Object getParent(Object element) {
				// Every element reports the db as its parent, matching the flat list built by
				// getElements.
				return db;
			}

			public Object[] getElements(Object inputElement) {
				if (db == null)
					return new Object[0];
				// Only the db itself or its root node expands into the template list; any other
				// element yields an empty array.
				if (inputElement instanceof TreeDB
						|| db.getRootNode().equals(inputElement)) {
					List<Object> filteredTemplates=new ArrayList<>();
					for(TreeNode node: db.getTemplates())
						if(filteredType.equals(node.getType())) {
							filteredTemplates.add(node);
						}
					// Placeholder for "no active template": the comparator sorts it first, and
					// choosing it with Set as active passes a null id to setActiveTemplate.
					filteredTemplates.add("Empty(Default)");
					return filteredTemplates.toArray();
				}else
					return new Object[0];
			}

			public Object[] getChildren(Object parentElement) {
				return getElements(parentElement);
			}
		};
	}
	
	public TemplatesPanel(Composite parent) {
		// Fill layout data is attached only when the grandparent lays out its children with a
		// GridLayout.
		if (parent.getParent().getLayout() instanceof GridLayout)
			parent.setLayoutData(new GridData(GridData.FILL_BOTH));

		newPar = new Composite(parent, SWT.NONE);
		GridLayout gridLayout = new GridLayout(1, false);
		gridLayout.marginWidth = 0;
		gridLayout.marginHeight = 0;
		newPar.setLayout(gridLayout);
		if (parent.getLayout() instanceof GridLayout) {
			newPar.setLayoutData(new GridData(GridData.FILL_BOTH));
		}

		// Final copy so the anonymous listeners can reach the parent's shell for their dialogs.
		final Composite par = parent;

		Composite header = new Composite(newPar, SWT.NONE);
		header.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		header.setLayout(new GridLayout(2, false));

		Label l1 = new Label(header, SWT.NONE);
		l1.setText("Select Node Type");

		templlist = new Combo(header, SWT.READ_ONLY);
		templlist.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		templlist.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent e) {
				// Combo items are added in the order of types, so the selection index maps
				// directly to a type name; -1 means nothing is selected.
				int sel = templlist.getSelectionIndex();
				if (sel > -1) {
					String s = types.get(sel);
					filteredType=s;
					nodeTree.refresh();
				}
				correctButtonsEnabledState();
			}

			public void widgetDefaultSelected(SelectionEvent e) {
			}

		});

		Group mainG = new Group(newPar, SWT.NONE);
		mainG.setLayoutData(new GridData(GridData.FILL_BOTH));
		gridLayout = new GridLayout(1, false);
		gridLayout.marginWidth = 0;
		gridLayout.marginHeight = 0;
		mainG.setLayout(gridLayout);

		Composite tbuttons = new Composite(mainG, SWT.NONE);
		GridLayout layout = new GridLayout(2, false);
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		tbuttons.setLayout(layout);
		tbuttons.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		createt = new Button(tbuttons, SWT.NONE);
		createt.setText("Create template");
		createt.setEnabled(true);
		createt.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				// Needs a combo selection, because the index is used directly in types.get.
				int sel= templlist.getSelectionIndex(); 
				final String type = types.get(sel);
				// The templates folder is made to exist before the transaction that adds a
				// template under it.
				db.getOrCreateTemplatesFolder();
				if (db.startTransaction("Create template of '"
						+ CoreUtils.splitWords(type) + "' type.")) {
					// The template is created inside the transaction, so cancelling the dialog
					// rolls it back and no node remains.
					TreeNode node = db.createTemplate(type);
					EditElementDialog eed = new EditElementDialog(
							par.getShell(), node, "Create "
									+ db.getNodeType(type).getVisibleClassName()
									+ " template", true);
					if (eed.open() == Window.OK) {
						// The dialog's edited attributes are applied to the node before the
						// transaction is committed.
						node.commitAttributes();
						db.commit();
					} else {
						db.rollback();
					}
				}
				nodeTree.refresh();
			}
		});

		removeB = new Button(tbuttons, SWT.NONE);
		removeB.setText("Extract template");
		removeB.addListener(SWT.Selection, new Listener() {

			public void handleEvent(Event event) {
				SelectNodeFromRequirementsTree sn = new SelectNodeFromRequirementsTree(par.getShell(),
						db,false) {
				};
				// A node is listed if it is not restricted and either has filteredType or has a
				// shown descendant that does; answers are cached per dialog in enTree. Example: a
				// folder holding one Requirement is cached as true after its first check.
				sn.setContentFilter(new ITreeNodeFilter() {
					
					private Map<TreeNode, Boolean> enTree=new HashMap<>();

					@Override
					public boolean select(TreeNode node) {
						if(node.isRestricted())
							return false;
						if(enTree.containsKey(node))
							return enTree.get(node);
						if(node.getType().equals(filteredType)) {
							enTree.put(node, true);
							return true;
						}
						for(TreeNode node2: node.getShownChildren()) {
							if(select(node2)) {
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
							// Shows nodes of filteredType plus those for which the tree logic's
							// canBeChildOf accepts filteredType and the node's type.
							return node.getType().equals(filteredType) 
									|| node.getTreeDB().getTreeLogic()
										.canBeChildOf(filteredType, node.getType());
						}
					
				});	
				sn.setEnablementFilter(new ITreeNodeFilter() {

					@Override
					public boolean select(TreeNode node) {
							// Only nodes of exactly filteredType can be picked as the template
							// source.
							return node.getType().equals(filteredType);
					}
					
				});
				if (sn.open() == Window.OK) {
					TreeNode node = sn.getResult();
					node.getTreeDB().getOrCreateTemplatesFolder();
					if (node.getTreeDB().startTransaction(
							"Extract Template '" + node.getNameOrId() + "'")) {
						// The new template takes the node's name, or its id when it has no name.
						node.getTreeDB().extractTemplate(node, node.getNameOrId());
						node.getTreeDB().commit();
					}
				}
				nodeTree.refresh(true);
			}

		});
		removeB.setEnabled(true);
		
		Label l2 = new Label(mainG, SWT.NONE);
		l2.setText("List of templates:");

		Composite list = new Composite(mainG, SWT.NONE);
		list.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		layout = new GridLayout(2, false);
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		list.setLayout(layout);
		
		nodeTree = new TreeViewer(list);
		GridData gridData = new GridData(GridData.FILL_BOTH);
		gridData.widthHint = TREE_WIDTH;
		gridData.horizontalSpan=2;
		nodeTree.getControl().setLayoutData(gridData);
		nodeTree.setLabelProvider(getLabelProvider());
		nodeTree.setAutoExpandLevel(2);
		// The default (empty) entry is always placed first
		nodeTree.setComparator(new RequalitySorter(){

			@Override
			public int compare(Viewer viewer, Object e1, Object e2) {
				if(e1 instanceof String)
					return -1;
				if(e2 instanceof String)
					return 1;
				return super.compare(viewer, e1, e2);
			}
			
		});

		// Only effective if db is set, which is not yet the case during construction; setTreeDB
		// supplies the input later.
		if (db != null)
			nodeTree.setInput(db);
		nodeTree.setContentProvider(getContentProvider());
		nodeTree.getControl().setLayoutData(new GridData(GridData.FILL_BOTH));
		// Each selection change recomputes which buttons apply to the selected element.
		nodeTree.addSelectionChangedListener(new ISelectionChangedListener() {

			public void selectionChanged(SelectionChangedEvent event) {
				updateTemplListSel();
				correctButtonsEnabledState();
			}

		});
		nodeTree.addDoubleClickListener(new IDoubleClickListener() {

			public void doubleClick(DoubleClickEvent event) {
				callEditTemplate();
			}

		});

		Composite buttons2 = new Composite(list, SWT.NONE);
		layout = new GridLayout(1, false);
		layout.marginHeight=0;
		layout.marginLeft=0;
		buttons2.setLayout(layout);
		buttons2.setLayoutData(new GridData(SWT.END, SWT.TOP,false,true));
		
		gridData = new GridData(SWT.LEFT, SWT.CENTER, true, false);
		gridData.widthHint = 100;
		editt = new Button(buttons2, SWT.NONE);
		editt.setText("Edit");
		editt.setEnabled(false);
		editt.setLayoutData(gridData);
		editt.addListener(SWT.Selection, new Listener() {

			public void handleEvent(Event event) {
				callEditTemplate();
			}

		});

		gridData = new GridData(SWT.LEFT, SWT.CENTER, true, false);
		gridData.widthHint = 100;
		removeB = new Button(buttons2, SWT.NONE);
		removeB.setText("Remove");
		removeB.setLayoutData(gridData);
		removeB.addListener(SWT.Selection, new Listener() {

			public void handleEvent(Event event) {
				StructuredSelection ss = (StructuredSelection) nodeTree
						.getSelection();
				if (ss != null && !ss.isEmpty()) {
					TreeNode node = (TreeNode) ss.getFirstElement();
					node.getTreeDB().getOrCreateTemplatesFolder();
					if (node.getTreeDB().startTransaction(
							"Remove template " + node.getId())) {
						node.delete();
						// For each type whose active template id equals the removed node's id, the
						// active entry for the removed node's type is reset to null, inside the
						// same transaction, so the default takes over.
						for(String s: node.getTreeDB().getActiveTemplates().keySet()){
							if(node.getTreeDB().getActiveTemplates().get(s).contains(node.getId())
									&&node.getTreeDB().getActiveTemplates().get(s).equals(node.getId())){
								node.getTreeDB().setActiveTemplate(node.getType(), null);
							}
						}
						node.getTreeDB().commit();
					}
					nodeTree.refresh(true);
					// After removal nothing is selected, so Set as active is disabled.
					clearSelection();
				}
			}

		});

		gridData = new GridData(SWT.LEFT, SWT.CENTER, true, false);
		gridData.widthHint = 100;
		setsel = new Button(buttons2, SWT.NONE);
		setsel.setText("Set as active");
		setsel.setLayoutData(gridData);
		setsel.addListener(SWT.Selection, new Listener() {

			public void handleEvent(Event event) {
				// A TreeNode gives its id; the placeholder string leaves id null, which makes the
				// message read "to Default" and clears the active template for filteredType.
				TreeSelection ts = (TreeSelection) nodeTree.getSelection();
				if (ts != null) {
					String id = null;
					Object first = ts.getFirstElement();
					removeB.setEnabled(false);
					if (first != null) {
						if(first instanceof TreeNode) {
							removeB.setEnabled(true);
							id = ((TreeNode) first).getId();
						}
						db.getOrCreateTemplatesFolder();
						if (db.startTransaction("Change '"
								+ CoreUtils.splitWords(filteredType)
								+ "' template '"
								+ "to " + (id == null ? "Default" : id) + "'")) {
							db.setActiveTemplate(filteredType, id);
							db.commit();
						}
					}
					nodeTree.refresh();
				}
				// Reloads the combo and reselects filteredType; updateTemplListSel then resets
				// Edit and Remove from the current tree selection.
				updateTemplatesList(db);
			}

		});
		
		// Skipped during construction because db has not been assigned yet.
		if (db != null) {
			updateTemplatesList(db);
			templlist.select(types.indexOf(filteredType));
		}
		clearSelection();
	}

	protected void callEditTemplate() {
		TreeSelection sel = (TreeSelection) nodeTree.getSelection();
		if (sel != null && !sel.isEmpty()
				&& sel.getFirstElement() instanceof TreeNode) {
			TreeNode node = (TreeNode) sel.getFirstElement();
			if (node != null) {
				openEditor(node);
			}
		}
	}

	/**
	 * Edit is enabled only when the selected TreeNode is of the currently shown type; Create
	 * template and Set as active always end up enabled.
	 */
	protected void correctButtonsEnabledState() {
		setsel.setEnabled(false);
		createt.setEnabled(true);
		String type = filteredType;
		StructuredSelection s = (StructuredSelection) nodeTree.getSelection();
		editt.setEnabled(false);
		if (s != null && !s.isEmpty()
				&& s.getFirstElement() instanceof TreeNode) {
			TreeNode selected =((TreeNode) s.getFirstElement());
			if (selected != null 
					&&(selected.getType().equals(type)))
				editt.setEnabled(true);
		}
		setsel.setEnabled(true);
	}

	/**
	 * Returns true and enables Edit and Remove only when a template node is selected; for the
	 * placeholder or an empty selection both are disabled and false is returned.
	 */
	protected boolean updateTemplListSel() {
		TreeSelection ts = (TreeSelection) nodeTree.getSelection();

		editt.setEnabled(false);
		removeB.setEnabled(false);
		if (ts != null && !ts.isEmpty()
				&& ts.getFirstElement() instanceof TreeNode) {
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
		setsel.setEnabled(false);
	}

	protected String getSelectedTemplType() {
		TreeSelection ts = (TreeSelection) nodeTree.getSelection();

		if (ts != null && !ts.isEmpty()
				&& ts.getFirstElement() instanceof TreeNode) {
			TreeNode node = (TreeNode) ts.getFirstElement();
			if (node != null) {
				return node.getType();
			}
		}
		return null;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private List<String> getTypesList(TreeDB treeDb) {
		if (types == null) {
			Set<String> st = new TreeSet<>();
			for (String s : treeDb.getTypes().keySet()) {
				if (treeDb.getTreeLogic().canBeTemplate(s)) {
					try {
						TreeNode node = (TreeNode) treeDb.getTypes().get(s).getTypeClass()
								.getConstructor(TreeDB.class, UUID.class)
								.newInstance(treeDb, UUID.randomUUID());
						if (node != null && !node.isRestricted()) {
							if (node.getClass().equals(TreeNode.class))
								continue;
							if (node.getTreeDB().getTreeLogic()
									.canBeTemplate(s)) {
								st.add(s);
							}
						}
					} catch (InstantiationException e) {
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
			types.addAll(st);
		}
		return types;
	}

	private void updateTemplatesList(TreeDB treeDb) {
		templlist.removeAll();
		for (String s : getTypesList(treeDb)) {
		    templlist.add(s);
		}
		// If filteredType is not in the list, indexOf yields -1, and SWT's Combo.select ignores an
		// out-of-range index, so the combo keeps no selection.
		templlist.select(types.indexOf(filteredType));
		updateTemplListSel();
	}

	protected void openEditor(final TreeNode node) {
		// The edit runs in a transaction owned by this method; the dialog is told to ignore
		// transactions so that only this method decides between commit and rollback.
		if (node.getTreeDB().startTransaction(
				"Change template '" + node.getId() + "'(" + node.getType()
						+ ")")) {
			// Copies the default labels so that replacing idLabel does not alter the shared
			// defaults.
			Map<String, String> labels = new HashMap<String, String>(
					ElementViewPanel.getDefaultLabels());
			labels.put("idLabel", "Template Id:");
			EditElementDialog eed = new EditElementDialog(
					nodeTree.getTree().getShell(), node, "Edit template '"
							+ node.getId() + "'(" + node.getType() + ")",
					true, labels);
			eed.setTransactionIgnore(true);
			if (eed.open() == Window.CANCEL) {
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

	/**
	 * Moves the listener registration from the old database to the new one before showing it, so
	 * the panel only reacts to events of the database it displays.
	 */
	public void setTreeDB(TreeDB treeDb) {

		if (db != null)
			db.removeListener(this);
		db = treeDb;
		db.addListener(this);
		nodeTree.setInput(db);
		nodeTree.refresh(true);
		if (db != null) {
			updateTemplatesList(db);
		}
	}

	@Override
	public void childrenOrderChanged(TreeNode node) {
	}

	@Override
	public void moved(TreeNode node, TreeNode oldParent, TreeNode newParent,
			boolean internal) {
	}

	@Override
	public void deleted(TreeNode nodeDesc, boolean internal, Moment m) {
		// Only the notification sent after the deletion is handled; the one sent before it is
		// ignored.
		if (m == Moment.BEFORE) {
			return;
		}
		if (db != null) {
			// Refreshes only when the deleted node sat directly under the templates folder;
			// getOrCreateTemplatesFolder may create that folder if it does not exist.
			if (nodeDesc.getWorkParentUUID().equals(
					db.getOrCreateTemplatesFolder().getUUId())) {
				nodeTree.refresh();
				clearSelection();
			}
		}
	}

	@Override
	public void created(TreeNode node, boolean internal) {

		if (db != null) {
			if (node.getWorkParentUUID().equals(
					db.getOrCreateTemplatesFolder().getUUId())) {
				nodeTree.refresh();
				clearSelection();
			}
		}
	}

	/**
	 * Requires types to have been built by setTreeDB. filteredType changes even for a type missing
	 * from the combo, but the combo and tree are updated only when the type is found.
	 */
	public void setSelectedType(String type) {
		filteredType=type;
		for(int i=0;i<types.size();i++)
			if(types.get(i).equals(filteredType)){
				templlist.select(i);
				nodeTree.refresh();
				break;
			};
	}

	public Composite getComposite() {
		return newPar;
	}

	@Override
	public void changed(TreeNode node, ChangesSet<Attribute> params,
			boolean internal) {
		// Reacts only when the templates folder itself changes and the change set contains
		// "_active_templates"; re-running setTreeDB then refreshes the tree so the bold mark
		// follows the new active template.
		if(node.getUUId().equals(node.getTreeDB().getOrCreateTemplatesFolder().getUUId())
				&&params.contains("_active_templates")) {
			setTreeDB(node.getTreeDB());
		}	
	}

	@SuppressWarnings("unchecked")
	@Override
	public void changed(List<TreeNodeChangeEvent> changes) {
		// Unpacks each event's arguments by position: index 0 is always the internal flag; DELETE
		// carries its Moment at index 2, MOVE the old and new parents at 1 and 2, CHANGE the
		// attribute change set at 1.
		for(TreeNodeChangeEvent ce: changes) {
			switch(ce.getType()) {
				case DELETE:
					deleted(ce.getTreeNodeTarget(), (Boolean) ce.getArguments()[0],(Moment) ce.getArguments()[2]);
				break;
				case CREATE:
					created(ce.getTreeNodeTarget(),(Boolean) ce.getArguments()[0]);
				break;
				case MOVE:
					moved(ce.getTreeNodeTarget(), (TreeNode)ce.getArguments()[1], (TreeNode)ce.getArguments()[2], (Boolean)ce.getArguments()[0]);
				break;
				case CHANGE:
					changed(ce.getTreeNodeTarget(), (ChangesSet<Attribute>)ce.getArguments()[1], (Boolean)ce.getArguments()[0]);
				break;
				default:
				break;
			}
		}
	}

}
