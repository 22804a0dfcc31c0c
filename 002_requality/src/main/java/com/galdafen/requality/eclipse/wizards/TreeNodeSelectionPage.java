/*
 * A wizard page that lets the user pick one or more tree nodes, either by typing quoted ids into a
 * text field or by selecting them in a tree viewer. The tree shows the workspace root, or a
 * database's root node when one is known, filtered by node type. Typed text is split into ids,
 * looked up in the database and pushed into the viewer's selection. Viewer selections are turned
 * back into full names and written into the text. An optional external listener gets one event per
 * id during programmatic updates unless the inner flag silences it.
 */
package com.galdafen.requality.eclipse.wizards;

import com.galdafen.requality.core.CoreUtils;
import com.galdafen.requality.core.ITreeNodeFilter;
import com.galdafen.requality.core.TreeDB;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.eclipse.core.EclipseTracker;
import com.galdafen.requality.eclipse.ui.cnf.RequalitySorter;
import com.galdafen.requality.eclipse.views.RequalityContentProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.model.WorkbenchLabelProvider;

public class TreeNodeSelectionPage extends WizardPage {
	/**
	 * Null means every node type passes the filter; the anonymous filter reads this field on each
	 * call, so setting it after the content provider exists still takes effect.
	 */
	private List<String> nodeTypesFilters = null;

	public void setNodeTypesFilters(String[] filters) {
		nodeTypesFilters = new ArrayList<String>();
		for(String filt: filters) {
			nodeTypesFilters.add(filt);
		}
	}

    /**
     * External listener that receives one event per id resolved by setTargetQIDs(String[]);
     * setTargetQIDs(String, true) clears it for the duration of the call and restores it
     * afterwards.
     */
    private ISelectionChangedListener listener;

    private final class NodeSelectionListener implements
            ISelectionChangedListener {

        @Override
        public void selectionChanged(SelectionChangedEvent event) {			
			// The cast assumes the viewer reports a TreeSelection, which a TreeViewer does.
			TreeSelection ts = (TreeSelection) event.getSelection();

            Object[] sel = ts.toArray(); 
            if (sel==null) return;
            
            // select() sets the viewer selection, which fires this listener again; once the viewer
            // selection equals the stored nodes, this check ends that loop.
            if (isSelectedSame(selectedNodes)) {
            	return;
            }
            
			// Project and database entries are replaced by their root node, so the later casts to
			// TreeNode in select() and setTargetQIDs(Object[]) succeed.
			for (int i=0; i< sel.length; i++) {
				if (sel[i] instanceof TreeDB) sel[i] = ((TreeDB)sel[i]).getNode(getRootQId());
				if (sel[i] instanceof IProject) sel[i] = EclipseTracker.getTracker().getTree((IProject)sel[i]).getNode(getRootQId());
			}

            select(sel);
            setTargetQIDs(sel);
        }
    }
    protected String getRootQId() { return rootQID; }

    /**
     * Every element must be a TreeNode or the cast throws. The text gets double-quoted full names
     * here, but the selection listener then calls setTargetQIDs, which rewrites the text with
     * single quotes.
     */
    public void select(Object[] sel) {
		if (sel == null) return; 
    	selectedNodes = new TreeNode[sel.length];
		for (int i=0; i<sel.length; i++) selectedNodes[i] = (TreeNode)sel[i];
		if (nodeTree!=null && selectedNodes.length>0 && !nodeTree.getControl().isDisposed()) {
	        ISelection s = new StructuredSelection(sel);
	        // A single element is wrapped on its own instead of as a one-item array.
	        if (sel.length == 1) s = new StructuredSelection(sel[0]);
	        
	        nodeTree.expandToLevel(selectedNodes[0], 0);
	        nodeTree.setSelection(s,true);

		}
        String s = "";
        if (selectedNodes.length>0) s = "\"" + selectedNodes[0].getTreeDB().getFullName(selectedNodes[0]) + "\"";
        for (int i=1; i< selectedNodes.length; i++) s+=", \"" + selectedNodes[i].getTreeDB().getFullName(selectedNodes[i]) + "\"";
        containerText.setText(s);

    }

    /**
     * Arrays.deepEquals compares element by element and in order, so the same nodes in a different
     * order count as different.
     */
    private boolean isSelectedSame(Object[] sel) {
		IStructuredSelection selection = (IStructuredSelection)nodeTree.getSelection();
		Object[] sels = selection.toArray();
		if (sels == null) return false;
		
		return Arrays.deepEquals(sels, sel);
	}

	protected ITreeContentProvider getContentProvider() {
        RequalityContentProvider rcp = new RequalityContentProvider(); 
        rcp.addFilter(new ITreeNodeFilter() {
			@Override
			public boolean select(TreeNode node) {
				if (nodeTypesFilters!=null && !nodeTypesFilters.contains(node.getType())) return false;
				return true;
			}
		});
        return rcp;
    }

    private Text containerText;

	private TreeViewer nodeTree = null;
	private boolean allowMulti = false;

    /**
     * Root "/", flags 4 (bit 2 clear, so single selection) and target "/".
     */
    public TreeNodeSelectionPage(ISelection selection) {
        this(selection,"/", 4, "/");
    }
    
    protected TreeDB db;
	public TreeNodeSelectionPage(ISelection selection, String root, int flags, String targets) {
		super("reqElementSelection");
		rootQID = root;
		setTitle("Select Element");
		setDescription("Please select element from listed tree.");

		// bit 2 enables multiple selection
		if ((flags & 2) == 2) allowMulti = true;

		// The cast throws for an ISelection that is not a StructuredSelection. Only a TreeNode or
		// TreeDB as the first element sets db; anything else leaves it null, and the workspace
		// root is shown instead.
		if (selection != null && !selection.isEmpty()) {
			Object o = ((StructuredSelection)selection).getFirstElement();
			if (o instanceof TreeNode) db = ((TreeNode)o).getTreeDB(); 
			if (o instanceof TreeDB) db = ((TreeDB)o);
		}

		// The viewer does not exist yet, so this sets "node tree is not initiated" as the error
		// and marks the page incomplete. createControl later resets completion and applies the
		// targets again.
		setTargetQIDs(targets, true);
	}

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.jface.wizard.IWizardPage#createControl(org.eclipse.swt.widgets.Composite) {@inheritDoc}
     */

    public void createControl(Composite parent) {

    	setPageComplete(true);
    	
		Composite container = new Composite(parent, SWT.NULL);
		GridLayout layout = new GridLayout();
		container.setLayout(layout);
		layout.numColumns = 2;
		layout.verticalSpacing = 9;
		Label label = new Label(container, SWT.NULL);
		
		label.setText("&Element id:");

		containerText = new Text(container, SWT.SINGLE | SWT.BORDER);
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		containerText.setLayoutData(gd);
		containerText.addFocusListener(new FocusListener() {

			// Clears the error, then reparses the typed text with inner false, so the external
			// listener does get the events.
			public void focusLost(FocusEvent e) {
				dialogChanged();
				setTargetQIDs(containerText.getText(),false);				
			}

			public void focusGained(FocusEvent e) {
			}
			
		});

		gd = new GridData(GridData.FILL_BOTH);
		gd.horizontalSpan = 2;
		nodeTree = new TreeViewer(container, allowMulti?SWT.MULTI:SWT.NONE);
		nodeTree.getControl().setLayoutData(gd);
		
		nodeTree.setLabelProvider(getLabelProvider());
		
		nodeTree.setSorter(new RequalitySorter());
		nodeTree.setAutoExpandLevel(2);
		nodeTree.setComparator(new RequalitySorter());
		
		// With no database, the input is the workspace root and nodes are reached through
		// projects; setTargetQIDs(Object[]) then learns db from the first picked node.
		if (db==null) {
			nodeTree.setContentProvider(getContentProvider());
			nodeTree.setInput(ResourcesPlugin.getWorkspace().getRoot());
		} else {
			nodeTree.setContentProvider(getContentProvider());
			nodeTree.setInput(db.getNode(getRootQId()));
		}

		nodeTree.addSelectionChangedListener(new NodeSelectionListener());
		
		nodeTree.getTree().addMouseListener(mouseList);
		nodeTree.getTree().addKeyListener(keyList);

		// Re-applies the constructor's targets now that the viewer exists, keeping the external
		// listener silent.
		if (this.targetQIDs!=null) {
			setTargetQIDs(CoreUtils.listToString(targetQIDs, ", ", true), true);
		}
		
		containerText.setFocus();
		setControl(container);
		
	}
	
	/**
	 * Returns false when nothing is selected or when any selected node's user-friendly name equals
	 * the root id, so the root itself cannot be chosen.
	 */
	public boolean checkCanSelectNode() {

		if (selectedNodes == null || selectedNodes.length == 0) return false;
		for (TreeNode node: selectedNodes) {
			if (getRootQId().equals(node.getUserFriendlyName(true))) return false;
		}
		return true;
	}
	
	private MouseListener mouseList = new MouseListener() {

		public void mouseDoubleClick(MouseEvent e) {	
			TreeItem item = nodeTree.getTree().getItem(new Point(e.x,e.y));
			return;
		}

		public void mouseDown(MouseEvent e) {
		}

		public void mouseUp(MouseEvent e) {
		}
		
	};

	private TreeNode[] selectedNodes;

	private KeyListener keyList = new KeyListener(){

		public void keyPressed(KeyEvent e) {
			// space toggles expansion of the first selected item
			if (e.keyCode ==' ') {
				TreeItem[] items = nodeTree.getTree().getSelection();
				if (items.length<=0) return;
				TreeItem item = items[0];
				if (!item.getExpanded()) {
					item.setExpanded(true);
					Event evt = new Event();
					evt.item = item;
					// setExpanded does not send SWT.Expand, so the event is raised by hand to let
					// the viewer fill in the item's children.
					nodeTree.getTree().notifyListeners(SWT.Expand, evt);
				} else {
					item.setExpanded(false);
				}
			}
		}

		public void keyReleased(KeyEvent e) {
		}
	};
	
    protected ILabelProvider getLabelProvider() {
		return WorkbenchLabelProvider.getDecoratingWorkbenchLabelProvider();
	}

    private void dialogChanged() {
        updateStatus(null);
    }

    /**
     * A null message means no error, so the page counts as complete; any message marks it
     * incomplete.
     */
    protected void updateStatus(String message) {
        setErrorMessage(message);
        setPageComplete(message == null);
    }

    public String getContainerName() {
        return containerText.getText();
    }

    /**
     * The text is read as a workspace path, and findMember returns null when nothing exists there.
     */
    public IResource getModifiedResource() {
    	return ResourcesPlugin.getWorkspace().getRoot()
        .findMember(new Path(getContainerName()));
    

    }

	/**
	 * Each element must be a TreeNode. When the viewer shows the workspace root, db is taken from
	 * the first node so later id lookups have a database.
	 */
	private void setTargetQIDs(Object[] input) {
		String[] res = new String[input.length]; 
		if (input.length > 0 && nodeTree.getInput() instanceof IWorkspaceRoot) db = ((TreeNode)input[0]).getTreeDB();
		int i=0;
		for(Object o: input) {
			res[i++] = ((TreeNode)o).getTreeDB().getFullName(((TreeNode)o));
		}
		setTargetQIDs(res);
	}

	private String[] targetQIDs;
	/**
	 * Example: "'a, b', 'c'" splits only at the second ", " because the remainder after the first
	 * holds an odd number of quotes. This gives "'a, b'" and "'c'", which the loop then unquotes
	 * to "a, b" and "c".
	 */
	public void setTargetQIDs(String input, boolean inner) {
		
		// The saved listener is put back at the end; an exception in between would leave it null.
		ISelectionChangedListener sel = null;
		if (inner) {
			sel = listener;
			listener = null;
		}
		 if (input==null) {
			 targetQIDs = new String[0];			 
		 } else {
			 // split on ", " only outside single-quoted parts
			 targetQIDs = input.split(", (?=(?:[^']*['][^']*['])*[^']*$)");
		 }

		 for (int i=0; i<targetQIDs.length; i++) {
			 String s = targetQIDs[i];
			 // The length check keeps a lone "'" as it is instead of cutting it to an empty
			 // string.
			 if (s.startsWith("'") && s.endsWith("'") && s.length()>1) s = s.substring(1,s.length()-1); 
			 targetQIDs[i] = s;
		 }
		 setTargetQIDs(targetQIDs);
		 if (inner) {
			 listener = sel;
		 }
	}

	/**
	 * The text is rebuilt with each id quoted and joined by ", ", so ["a","b"]
	 * gives "'a', 'b'".
	 */
	private void setTargetQIDs(String[] qids) {
		targetQIDs = qids;
		 StringBuffer sb = new StringBuffer("");
		 for (int i=0; i<qids.length; i++) {
			 // Ids already wrapped in quotes are not quoted a second time.
			 if (!qids[i].startsWith("'")) sb.append("'");
			 sb.append(qids[i]);
			 if (!qids[i].endsWith("'")) sb.append("'");
			 if (i<(qids.length-1)) sb.append(", ");
		 }
		 String input = sb.toString(); 
		 
		 if (containerText!=null) containerText.setText(input==null?"":input);
		 List<Object> sel = new ArrayList<Object>();
			
		 for(String targetqid: targetQIDs) {
			 // A blank id becomes null, and the lookup below then gets null.
			 if (targetqid!=null && targetqid.trim().equals("")) targetqid = null;
			 
			 if (targetqid!=null && targetqid.startsWith("'")) targetqid = targetqid.substring(1,targetqid.length());
			 if (targetqid!=null && targetqid.endsWith("'")) targetqid = targetqid.substring(0,targetqid.length()-1);
			 TreeNode node = null;
			 
			 if (db != null) {
				 try {
					// Any exception from the lookup is swallowed, so an unknown id selects
					// nothing.
					node = db.getNode(targetqid);
				 } catch(Exception e) {
					 //invalid node 
				 }
			 }
			 if (node!=null) sel.add(node);
			 // An unresolved id still sends an event, with an empty selection, so the listener
			 // hears about every id in order.
			 if (nodeTree!=null && listener!=null) {
				if (node!=null) listener.selectionChanged(new SelectionChangedEvent(nodeTree,new StructuredSelection(node)));
				else listener.selectionChanged(new SelectionChangedEvent(nodeTree,new StructuredSelection()));
			 }
			 
		 }
		 if (nodeTree!= null)  {
			 // The viewer selection fires the node listener, which may call back into
			 // setTargetQIDs until the selection matches the stored nodes.
			 if (sel.size() != 1) nodeTree.setSelection(new StructuredSelection(sel), true);
			 else nodeTree.setSelection(new StructuredSelection(sel.get(0)), true);
			 updateStatus(null);
		} else {
			updateStatus("node tree is not initiated");
		}
	}
	public void setChangeListener(ISelectionChangedListener ncl) {
		this.listener = ncl;
	}
	
	/**
	 * Returns a copy with one leading and one trailing quote stripped from each id; it is null
	 * only if no targets were ever set.
	 */
	public String[] getTargetQIDs() {
		if (targetQIDs == null) return null;
		String[] targs = new String[targetQIDs.length];
	
		for (int i=0; i<targs.length; i++) {
			targs[i] = targetQIDs[i];
			if (targs[i].startsWith("'")) targs[i] = targs[i].substring(1,targs[i].length());
			if (targs[i].endsWith("'")) targs[i] = targs[i].substring(0,targs[i].length()-1);
		}
		return targs;
	}
	/**
	 * Reads the viewer directly rather than the stored nodes, mapping projects and databases to
	 * their root node; it is empty before createControl.
	 */
	public TreeNode[] getSelectedNodes() { 
		List<TreeNode> nodes = new ArrayList<TreeNode>();
		
		if (nodeTree!=null) {
			StructuredSelection sel = (StructuredSelection)nodeTree.getSelection();
			for(Object o: sel.toArray()) {
				if (o instanceof TreeDB) nodes.add(((TreeDB)o).getNode(getRootQId()));
				if (o instanceof IProject) nodes.add(EclipseTracker.getTracker().getTree((IProject)o).getNode(getRootQId()));
				if (o instanceof TreeNode ) nodes.add((TreeNode)o);
			}
		}
		return nodes.toArray(new TreeNode[0]);
	}

	public void updateSettings() {
	}
	
	/**
	 * Field initializers run before the constructor body, so the constructor's root argument
	 * replaces this "/".
	 */
	private String rootQID = "/";

	public void setSelection(String[] split) {
		ISelection sel = new StructuredSelection();
	}
}
