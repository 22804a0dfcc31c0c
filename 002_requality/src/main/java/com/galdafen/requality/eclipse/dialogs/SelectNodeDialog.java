package com.galdafen.requality.eclipse.dialogs;

import com.galdafen.requality.core.ITreeChangeListener;
import com.galdafen.requality.core.TreeDB;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.eclipse.tools.DefaultTreeChangeListener;
import com.galdafen.requality.eclipse.tools.TreeDBNodeComparator;
import com.galdafen.requality.eclipse.views.TreesContentProvider;
import com.galdafen.requality.eclipse.views.requirements.ReqViewLabelProvider;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.ViewerComparator;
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
		super(shell);
		this.db = treedb;
	}

	public String getTitle() {
		return "Node selection";
	}
	
	private TreeDB db = null;
	private boolean canSelectRoot = false; 

	private Button createButton = null;
	private TreeNode selectedNode = null;
	private TreeViewer nodeTree = null;

	/**
	 * Tree changes can arrive from any thread, so refresh is posted to the UI thread. A null shell
	 * means the dialog is not open or is already closed.
	 */
	private ITreeChangeListener catalogChangeListener = new DefaultTreeChangeListener() {
		@Override
		public void changed(TreeNode node) {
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
		// The listener is registered only while the dialog is open. buttonPressed removes it
		// again.
		db.addListener(catalogChangeListener);
		return super.open();
	}

	@Override
	protected void buttonPressed(int buttonId) {
		super.buttonPressed(buttonId);
		// Removal happens only through a button press. Closing the window by other means leaves
		// the listener registered, though changed() returns early once the shell is gone.
		db.removeListener(catalogChangeListener);
	}

	private void updateUI() {
		final Button ok = getButton(IDialogConstants.OK_ID);
		// Runs before the button bar exists and when nodes cannot be created (createButton is
		// null); in both cases nothing is updated.
		if ((ok == null) || ok.isDisposed() || (createButton == null) || (createButton.isDisposed()))
			return;
		
		if (selectedNode != null) {
			createButton.setEnabled(true);
			// OK is never turned back on once a selectable node was chosen. When the selection
			// moves to the root, OK keeps its previous state.
			if (canSelectRequirement())
				ok.setEnabled(true);
		} else {
			createButton.setEnabled(false);
			ok.setEnabled(false);
		}
	}
	
	/**
	 * The content provider's root node is selectable only after setCanSelectRoot(true).
	 */
	private boolean canSelectRequirement() {
		if (selectedNode == null)
			return false;
		if (canSelectRoot)
			return true;
		else {
			final String rootQId = ((TreesContentProvider)nodeTree.getContentProvider()).getRootQId();
			return !rootQId.equals(selectedNode.getQualifiedId());
		}
	}

	public TreeNode getResult() {
		if (selectedNode instanceof TreeNode)
			return (TreeNode)selectedNode;
		else
			return null;
	}
	
    @Override
	protected Control createDialogArea(Composite parent) {		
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
		nodeTree.setLabelProvider(new ReqViewLabelProvider());
		nodeTree.setSorter(new ViewerSorter());
		nodeTree.setAutoExpandLevel(2);
		nodeTree.setComparator(new ViewerComparator(new TreeDBNodeComparator()));
		// Without a TreeDB the whole workspace root is the input; otherwise only that database is
		// shown.
		if (db == null) {
			nodeTree.setContentProvider(getContentProvider());
			nodeTree.setInput(ResourcesPlugin.getWorkspace().getRoot());
		} else {
			nodeTree.setContentProvider(getContentProvider());
			nodeTree.setInput(db);
		}
		nodeTree.addSelectionChangedListener(new ReqSelectionListener());
		nodeTree.getTree().addMouseListener(mouseList);
		nodeTree.getTree().addKeyListener(keyList);		
		
		getShell().setText(getTitle());				
		getShell().setImage(PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_OBJ_ELEMENTS));
		
		// Reapplies a node passed to select() before the viewer existed.
		refresh();
		
		return container;
	}
	
    public boolean canCreateNodes() {
		return false;
	}

	protected TreesContentProvider getContentProvider() {
		return new TreesContentProvider("/");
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
	
	/**
	 * Depth 0 is passed to expandToLevel together with the selected node.
	 */
	private static int PREFERRED_SEARCH_DEPTH = 0;
	private static int TREE_WIDTH = 250;
	private static int TREE_HEIGHT = 300;
	
	private boolean isSelectedSame(TreeNode selectedReq) {
		IStructuredSelection selection = (IStructuredSelection)nodeTree.getSelection();
		if (selection.getFirstElement() == null)
			return false;
		if (!selection.getFirstElement().equals(selectedReq)) {
			return false;
		}
		return true;
	}
	
	private void refresh() {
		if ((nodeTree != null) && (!nodeTree.getControl().isDisposed())) {
			nodeTree.refresh();
			if (selectedNode != null) {
				// After a refresh the node is looked up again by UUID, because the old instance
				// may be stale. The result may be null if the node was removed.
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
		public void selectionChanged(SelectionChangedEvent event) {
			TreeSelection ts = (TreeSelection)event.getSelection();
			// This guard stops the loop where select() sets the viewer selection, which fires this
			// listener again.
			if(!isSelectedSame(selectedNode)) {
				if (ts.getFirstElement() instanceof TreeNode)
					select(ts.getFirstElement());
				else
				if (ts.getFirstElement() instanceof TreeDB) {
					TreeDB db = (TreeDB)ts.getFirstElement();
					final String rootQId = ((TreesContentProvider)nodeTree.getContentProvider()).getRootQId();					
					select(db.getNode(rootQId));
				}
				updateUI();
			}				
		}
	}  // ReqSelectionListener	
	
	private MouseListener mouseList = new MouseListener() {

		public void mouseDoubleClick(MouseEvent e) {
			TreeItem item = nodeTree.getTree().getItem(new Point(e.x, e.y));
			if (item != null) {
				if (canSelectRequirement())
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
        public void widgetSelected(SelectionEvent e) {
        	final EditNodeIdDialog dialog = new EditNodeIdDialog(getShell(), selectedNode, null);
        	if (dialog.open() == Dialog.OK) {
        		// A node detached from its database is ignored, and no child is created.
        		if (selectedNode.getTreeDB() == null)
        			return;
        		
        		TreeNode newReq = selectedNode.createChild(dialog.getResult());
        		// The new child is saved right away and then selected, and its parent is expanded.
        		newReq.saveAttributes();
        		select(newReq);
        	}
        }

		public void widgetDefaultSelected(SelectionEvent e) {
            widgetSelected(e);			
		}
    };	
    
}
