/*
 * Base dialog in which the user picks one node of a TreeDB, shown through a TreeViewer whose
 * content and label providers subclasses can replace. The chosen node is kept in selectedNode,
 * which drives the OK button and, when a subclass allows creating nodes, a create button that adds
 * a child under it and selects the child. While open, the dialog listens to the TreeDB and
 * refreshes the viewer on the UI thread, fetching selectedNode again by its UUID so the selection
 * follows tree changes. The listener is added in open and removed in buttonPressed. Without a
 * TreeDB the viewer is fed the workspace root instead.
 */
package com.galdafen.requality.eclipse.dialogs;

import com.galdafen.requality.core.DefaultTreeChangeListener;
import com.galdafen.requality.core.ITreeChangeListener;
import com.galdafen.requality.core.ITreeNodeFilter;
import com.galdafen.requality.core.TreeDB;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.core.TreeNodeChangeEvent;
import com.galdafen.requality.eclipse.core.EclipseTracker;
import com.galdafen.requality.eclipse.tools.TreeDBNodeComparator;
import com.galdafen.requality.eclipse.ui.dialogs.GetNodeIdDialog;
import com.galdafen.requality.eclipse.views.TreesContentProvider;
import com.galdafen.requality.eclipse.views.requirements.ReqViewLabelProvider;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

/**
 * Base dialog for selection of a tree node.
 */
public abstract class SelectNodeDialog extends org.eclipse.jface.dialogs.Dialog {
	
	private static final String TEXT_CREATE_REQUIREMENT = "create new";
	
	public SelectNodeDialog(Shell shell, TreeDB treedb) {
		this(shell, treedb, false);
	}

	/**
	 * started tells that the caller has already opened a transaction on the tree; a node made with
	 * the create button is then created inside it instead of in a transaction of its own.
	 */
	public SelectNodeDialog(Shell shell, TreeDB treedb, boolean started) {
		super(shell);
		this.db = treedb;
		this.started = started;
	}

	public String getTitle() {
		return "Node selection";
	}
	
	private TreeDB db = null;
	/**
	 * Off by default, so the root of the shown tree cannot be chosen.
	 */
	private boolean canSelectRoot = false; 
	private boolean started = false;
	private ITreeNodeFilter filter = null;
	/**
	 * Last node made by the create button; compared by identity with selectedNode in
	 * isNewNodeSelected.
	 */
	private TreeNode createdNode = null;

	private Button createButton = null;
	protected TreeNode selectedNode = null;
	private TreeViewer nodeTree = null;

	/**
	 * SWT widgets may be used only from the display thread, so the refresh is posted with
	 * asyncExec; nothing is done once the shell is gone or the display is disposed.
	 */
	private ITreeChangeListener catalogChangeListener = new DefaultTreeChangeListener() {
		@Override
		public void changed(List<TreeNodeChangeEvent> changes) {
			final Shell shell = getShell();
			if (shell == null)
				return;
			Display display = shell.getDisplay();
			if (display.isDisposed())
				return;
			display.asyncExec(new Runnable() {
				public void run() {
					refresh();
				}				
			});
		}
	};
	
	@Override
	public int open() {
		// Registered before the base open, which by default blocks until the dialog closes, so
		// changes are seen for the whole time the dialog is shown.
		if (db != null)
			db.addListener(catalogChangeListener);
		return super.open();
	}

	@Override
	protected void buttonPressed(int buttonId) {
		super.buttonPressed(buttonId);
		if (db != null)
			db.removeListener(catalogChangeListener);
	}

	private void updateUI() {
		final Button ok = getButton(IDialogConstants.OK_ID);
		// Runs before the button bar exists; then nothing is updated. The create button is null
		// when nodes cannot be created.
		if ((ok == null) || ok.isDisposed())
			return;
		
		if ((createButton != null) && (!createButton.isDisposed()))
			createButton.setEnabled(canCreateNode());
		// OK is enabled only while the selected node can be chosen.
		ok.setEnabled(canSelect());
	}
	
	/**
	 * The root node (getRootQId) is selectable only after setCanSelectRoot(true). A node rejected
	 * by the filter given to setFilter is not selectable.
	 */
	public boolean canSelect() {
		if (selectedNode == null)
			return false;
		if (filter != null && !filter.select(selectedNode))
			return false;
		if (canSelectRoot)
			return true;
		else {
			// Example: with the requirement provider the root is the requirement type root, and
			// selecting it keeps OK disabled unless setCanSelectRoot(true) was called.
			final String rootQId = getRootQId();
			return !rootQId.equals(selectedNode.getQualifiedId());
		}
	}

	/**
	 * Qualified id of the node the tree starts from: the root of a TreesContentProvider, else the
	 * tree root "/".
	 */
	protected String getRootQId() {
		if (nodeTree != null && nodeTree.getContentProvider() instanceof TreesContentProvider)
			return ((TreesContentProvider)nodeTree.getContentProvider()).getRootQId();
		return "/";
	}

	/**
	 * Only nodes accepted by the filter are shown and can be selected.
	 */
	public void setFilter(ITreeNodeFilter filter) {
		this.filter = filter;
		// When the viewer already exists, refreshing applies the new filter at once; before
		// createDialogArea the filter simply takes effect when the viewer is built.
		if ((nodeTree != null) && (!nodeTree.getControl().isDisposed()))
			nodeTree.refresh();
	}

	/**
	 * Tells whether the result is a node created with the create button of this dialog.
	 */
	public boolean isNewNodeSelected() {
		// Becomes false as soon as the user selects a different node.
		return createdNode != null && createdNode == selectedNode;
	}

	public TreeNode getResult() {
		// Gives null while nothing is selected.
		if (selectedNode instanceof TreeNode)
			return selectedNode;
		else
			return null;
	}
	
    @Override
	protected Control createDialogArea(Composite parent) {		
		// Builds the header (with the create button only when canCreateNodes is true), then the
		// viewer with its filter and listeners, and finally calls refresh so a node passed to
		// select before opening is revealed and selected.
		Composite container = createClientContainer(parent, 1);
		{
			Composite header = new Composite(container, SWT.NONE);
			header.setLayout(new GridLayout(2, false));
			Label commentLabel = new Label(header, SWT.NONE);
			String labelString = "Select a node";
			if (canCreateNodes()) {
				labelString += " or ";
				createButton = new Button(header, SWT.PUSH);
				createButton.setText(TEXT_CREATE_REQUIREMENT);
				createButton.addSelectionListener(createButtonListener);
			}
			commentLabel.setText(labelString);
			commentLabel.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, true, true) );			
		}
		
		nodeTree = new TreeViewer(container);
		(nodeTree.getControl()).setLayoutData(new GridData(TREE_WIDTH, TREE_HEIGHT));
		nodeTree.setLabelProvider(getLabelProvider());
		nodeTree.setSorter(new ViewerSorter());
		// Top level elements are shown expanded one level when the input is set.
		nodeTree.setAutoExpandLevel(2);
		// ViewerSorter is a ViewerComparator, so this call replaces the sorter set above and nodes
		// are ordered by TreeDBNodeComparator.
		nodeTree.setComparator(new ViewerComparator(new TreeDBNodeComparator()));
		// Without a TreeDB the input is the workspace root; the selection listener then maps a
		// chosen project to its tree through EclipseTracker.
		if (db == null) {
			nodeTree.setContentProvider(getContentProvider());
			nodeTree.setInput(ResourcesPlugin.getWorkspace().getRoot());
		} else {
			nodeTree.setContentProvider(getContentProvider());
			nodeTree.setInput(db);
		}
		// Hides nodes the filter rejects; elements that are not TreeNodes, such as a TreeDB or a
		// project, always pass.
		nodeTree.addFilter(new ViewerFilter() {
			@Override
			public boolean select(Viewer viewer, Object parentElement, Object element) {
				if (filter != null && element instanceof TreeNode)
					return filter.select((TreeNode) element);
				return true;
			}
		});
		nodeTree.addSelectionChangedListener(new ReqSelectionListener());
		nodeTree.getTree().addMouseListener(mouseList);
		nodeTree.getTree().addKeyListener(keyList);		
		
		getShell().setText(getTitle());				
		getShell().setImage(PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_OBJ_ELEMENT));
		
		refresh();
		
		return container;
	}
	
    /**
     * Subclasses return true to get the create button.
     */
    public boolean canCreateNodes() {
		return false;
	}

	/**
	 * A node can be created under the selected node when the dialog allows creating nodes.
	 */
	public boolean canCreateNode() {
		return canCreateNodes() && selectedNode != null;
	}

	protected ITreeContentProvider getContentProvider() {
		return new TreesContentProvider("/");
	}

	protected ILabelProvider getLabelProvider() {
		return new ReqViewLabelProvider();
	}
    
	protected Composite createClientContainer(final Composite parent, final int span) {
		Composite container = new Composite(parent, SWT.NONE);

		GridLayout l = new GridLayout();
		l.marginHeight = 10;
		l.marginWidth = 10;
		l.verticalSpacing = 2 ;
		l.numColumns = span;
		container.setLayout(l);

		return container;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		super.createButtonsForButtonBar(parent);
		updateUI();
	}
	
	public void setCanSelectRoot(boolean canSelectRoot) {
		this.canSelectRoot = canSelectRoot;
	}

	/**
	 * Casts to TreeNode, so only nodes may be passed. Before the viewer exists only selectedNode
	 * is set. With depth 0 the node's ancestors are expanded so it becomes visible, and nothing
	 * below it is opened.
	 */
	public void select(Object obj) {
		if (obj != null) {
			selectedNode = (TreeNode) obj;
			if ((nodeTree != null) && (!nodeTree.getControl().isDisposed())){
				nodeTree.expandToLevel(selectedNode, PREFERRED_SEARCH_DEPTH);
				nodeTree.setSelection(new StructuredSelection(obj), true);
				updateUI();
			}
		}
	}
	
	private static int PREFERRED_SEARCH_DEPTH = 0;
	private static int TREE_WIDTH = 250;
	private static int TREE_HEIGHT = 300;
	
	/**
	 * True when the viewer's first selected element equals the given node; false with an empty
	 * selection.
	 */
	private boolean isSelectedSame(TreeNode selectedReq) {
		IStructuredSelection selection = (IStructuredSelection)nodeTree.getSelection();
		if (selection.getFirstElement() == null)
			return false;
		if (!selection.getFirstElement().equals(selectedReq)) {
			return false;
		}
		return true;
	}
	
	/**
	 * After a tree change the held node object may be outdated, so it is fetched again by UUID and
	 * reselected when the viewer's selection no longer matches it.
	 */
	private void refresh() {
		if ((nodeTree != null) && (!nodeTree.getControl().isDisposed())) {
			nodeTree.refresh();
			if (selectedNode != null) {
				selectedNode = selectedNode.getTreeDB().getNode(selectedNode.getUUId());
				if (!isSelectedSame(selectedNode)) {
					select(selectedNode);
				}
			}
		}
	}

	/**
     * Listener for selection events in the node tree viewer.
     */
	private final class ReqSelectionListener implements ISelectionChangedListener {
		/**
		 * Events that only echo selectedNode are ignored; select sets selectedNode before
		 * setSelection, so its own event ends here. A TreeDB or project element stands for the
		 * root node of its tree, found with getRootQId.
		 */
		public void selectionChanged(SelectionChangedEvent event) {
			TreeSelection ts = (TreeSelection)event.getSelection();
			if(!isSelectedSame(selectedNode)) {
				if (ts.getFirstElement() instanceof TreeNode)
					select(ts.getFirstElement());
				else
				if (ts.getFirstElement() instanceof TreeDB) {
					TreeDB db = (TreeDB)ts.getFirstElement();
					final String rootQId = getRootQId();					
					select(db.getNode(rootQId));
				} else
				if (ts.getFirstElement() instanceof IProject) {
					TreeDB db = EclipseTracker.getTracker().getTree((IProject)ts.getFirstElement());
					if (db != null)
						select(db.getNode(getRootQId()));
				}
				updateUI();
			}				
		}
	}  // ReqSelectionListener	
	
	private MouseListener mouseList = new MouseListener() {

		// A double click accepts only when canSelect allows it, the same rule as the OK button.
		public void mouseDoubleClick(MouseEvent e) {
			TreeItem item = nodeTree.getTree().getItem(new Point(e.x, e.y));
			if (item != null) {
				if (canSelect())
					okPressed();
			}
		}

		public void mouseDown(MouseEvent e) {
			
		}

		public void mouseUp(MouseEvent e) {
			
		}
		
	};

	private KeyListener keyList = new KeyListener() {

		public void keyPressed(KeyEvent e) {
			if (e.keyCode == SWT.SPACE) {
				TreeItem[] items = nodeTree.getTree().getSelection();
				if (items.length > 0) {
					TreeItem item = items[0];
					if (!item.getExpanded()) {
						// Expanding from code fires no SWT.Expand event, so one is sent by hand
						// for listeners that load children on expansion.
						item.setExpanded(true);
						Event e1 = new Event();
						e1.item = item;
						nodeTree.getTree().notifyListeners(SWT.Expand, e1);
					} else {
						item.setExpanded(false);
					}
				}
			}
		}

		public void keyReleased(KeyEvent e) {
			
		}
		
	};		
    
    private final SelectionListener createButtonListener = new SelectionListener() {
        // Asks for an id with GetNodeIdDialog, then creates a child of selectedNode and saves its
        // attributes; updateUI enables the button only while a node is selected. A runtime failure
        // rolls back the transaction opened here and is rethrown. On success that transaction is
        // committed, the node is remembered in createdNode and selected.
        public void widgetSelected(SelectionEvent e) {
        	final GetNodeIdDialog dialog = new GetNodeIdDialog(getShell(), selectedNode, null);
        	if (dialog.open() == Dialog.OK) {
        		if (selectedNode.getTreeDB() == null)
        			return;
        		
        		// Without a transaction of the caller the child is made in a transaction of its own.
        		if (!started && !selectedNode.getTreeDB().startTransaction("Create " + selectedNode.getType(), true))
        			return;
        		TreeNode newReq;
        		try {
        			newReq = selectedNode.createChild(dialog.getResult());
        			newReq.saveAttributes();
        		} catch (RuntimeException ex) {
        			if (!started)
        				selectedNode.getTreeDB().rollback();
        			throw ex;
        		}
        		if (!started)
        			selectedNode.getTreeDB().commit();
        		createdNode = newReq;
        		select(newReq);
        	}
        }

		public void widgetDefaultSelected(SelectionEvent e) {
            // A default selection acts like a normal click.
            widgetSelected(e);			
		}
    };	
    
}
