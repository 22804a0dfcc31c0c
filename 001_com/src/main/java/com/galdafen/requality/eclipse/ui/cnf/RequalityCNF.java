/*
 * Keeps the explorer tree and the shared SelectionManager in step in both directions. A selection
 * made in the viewer goes through treeSelection, which groups the nodes by type and pushes them to
 * the manager only when they differ from what it already holds for the explorer group. A change
 * coming from elsewhere arrives through uiListener, which schedules a UI job to expand parents and
 * select the nodes while treeSelection is detached, so the change is not echoed back. The
 * constructor and createPartControl register the view and its listeners, and dispose undoes this;
 * static fields expose the live instance and the modifier-key state.
 */
package com.galdafen.requality.eclipse.ui.cnf;

import com.galdafen.requality.core.EventSource;
import com.galdafen.requality.core.ISelectionProvider;
import com.galdafen.requality.core.ITreeNodeFilter;
import com.galdafen.requality.core.SharedConsts;
import com.galdafen.requality.core.TreeDB;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.core.instancer.Instantiator;
import com.galdafen.requality.core.selection.IUIStateChangeListener;
import com.galdafen.requality.core.selection.SelectionManager;
import com.galdafen.requality.eclipse.Activator;
import com.galdafen.requality.eclipse.RequalityPlugin;
import com.galdafen.requality.eclipse.core.EclipseTracker;
import com.galdafen.requality.eclipse.ui.ObjectRule;
import com.galdafen.requality.eclipse.ui.cnf.filters.AbstractNodeFilter;
import com.galdafen.requality.eclipse.views.RequalityContentProvider;
import com.galdafen.requality.eclipse.views.RequalityPreferences;
import com.galdafen.requality.marker.RequalityDecorator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.navigator.CommonNavigator;
import org.eclipse.ui.navigator.CommonViewer;
import org.eclipse.ui.progress.UIJob;
import org.eclipse.ui.views.properties.IPropertySheetPage;
import org.eclipse.ui.views.properties.tabbed.ITabbedPropertySheetPageContributor;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetPage;

/**
 * Requality CNF explorer using plugin interfaces 
 */
public class RequalityCNF extends CommonNavigator  implements ITabbedPropertySheetPageContributor, ISelectionProvider, ISchedulingRule {
	public static Long TIME_SKIP = 50L;
	/**
	 * Set by key events. ctrlPressed holds the SWT.CTRL bit.
	 */
	public static boolean shiftPressed = false;
	public static boolean ctrlPressed = false;
	
	public static final String ID = "com.galdafen.requality.views.RequalityExplorer";

	/**
	 * Set by the constructor and cleared by dispose; getSelectedNodes and getSelectedObj return
	 * null while it is null. If several views are constructed, the last one is the one kept here.
	 */
	public static RequalityCNF activeNavigator = null;
	
	/**
	 * Adds node only if neither node nor any of its shown ancestors is already in list, and
	 * returns whether it was added. For example, with A in the list, adding A's child B returns
	 * false.
	 */
	private boolean recAdd(TreeNode node,List<TreeNode> list){
		if (list.contains(node)) return false;	
		TreeNode nde=node;
		while ((nde=nde.getShownParent())!=null)
			if (list.contains(nde)) return false;
		list.add(node);
		return true;
	}
	
	/**
	 * Attribute keys that count as shown whatever decorators are registered.
	 */
	private static Set<String> shownNames = new HashSet<String>();
	static {
		shownNames.add("_label");
		shownNames.add("_index");
		shownNames.add("_sorting_method");
		shownNames.add("_name");
		shownNames.add("_textNodeType");
	}

	/**
	 * True for the fixed keys, or for any key listed in the related keys of some registered
	 * decorator; decorators with a null key set are skipped.
	 */
	public static boolean isShown(String s){
		if (shownNames.contains(s)) return true;
		for (RequalityDecorator rd:RequalityDecorator.getAll()){
			Set<String> atrs = rd.getRelatedKeys();
			if (atrs!=null && atrs.contains(s)){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Selection goes through selectReveal, so the selected items are also scrolled into view.
	 */
	private void setSelection(StructuredSelection sel,boolean intern){
		selectReveal(sel);
	}

	/**
	 * Root tree of the most recent selection; both listeners write it.
	 */
	private TreeDB db=null;
	
	private final IUIStateChangeListener uiListener = new IUIStateChangeListener() {
		public void newActiveNodes(final List<TreeNode> nodes) {
			// A job is scheduled only when the incoming nodes differ from the viewer's current
			// selection.
			if(selectionChanged(nodes)){		
				UIJob uj =  new UIJob("update requality explorer selection") {
					public IStatus runInUIThread(IProgressMonitor monitor) {
						// A null list clears the viewer selection.
						if(nodes == null) {
							setSelection(StructuredSelection.EMPTY, true);
							return Status.CANCEL_STATUS;	
						}
						((IStructuredSelection)getCommonViewer().getSelection()).toArray();
						// An empty list leaves the selection unchanged.
						if (nodes.size()==0) return Status.CANCEL_STATUS;
						// The first node fixes the root tree; nodes from any other root tree are
						// skipped in the loop below.
						db=Instantiator.getRootTree(nodes.get(0).getTreeDB());
						List<TreeNode> sel=new LinkedList<TreeNode>();
						List<TreeNode> updated=new ArrayList<TreeNode>();
						for(TreeNode node : nodes) {
							if (Instantiator.getRootTree(node.getTreeDB())!=Instantiator.getRootTree(db)) continue;
							// A shown parent is expanded only when it is newly recorded; nodes
							// with no shown parent are skipped.
							TreeNode parentElement = node.getShownParent();
							// Nodes without a shown parent are not selected. Each parent is
							// expanded one level, and recAdd keeps a parent from being expanded
							// twice or when an ancestor was already handled.
							if (parentElement!=null) {
								if (recAdd(parentElement,updated))
									getCommonViewer().expandToLevel(parentElement, 1);
								sel.add(node);
							}
						}
						StructuredSelection elements  = new StructuredSelection(sel);
						// treeSelection is detached during the programmatic select, so
						// SelectionManager does not receive this change back as a new explorer
						// selection.
						getCommonViewer().removeSelectionChangedListener(treeSelection);
						setSelection(elements , true);
						getCommonViewer().addSelectionChangedListener(treeSelection);
						return Status.OK_STATUS;
					}};
					uj.setRule(new ObjectRule(getCommonViewer()));
					// INTERACTIVE priority lets this short UI update run ahead of lower-priority
					// jobs.
					uj.setPriority(Job.INTERACTIVE);
	 			uj.schedule();
			}
		}
		
		// getSelectedNodes returns null for an empty viewer selection, so null against non-null
		// counts as a change. Otherwise List.equals is used, which depends on order: [A,B] against
		// [B,A] counts as changed.
		private boolean selectionChanged(final List<TreeNode> nodes) {
			final List<TreeNode> nodes2 = getSelectedNodes();
			if(nodes == null && nodes2 != null || nodes2 == null && nodes != null)
				return true;
			if(nodes != null && nodes2 != null)
				return !nodes2.equals(nodes);
			return false;
		}
	};
	
	private final ISelectionChangedListener treeSelection = new ISelectionChangedListener() {
		public void selectionChanged(SelectionChangedEvent event) {
			if (event.getSelection() instanceof IStructuredSelection) {
				Iterator<Object> it = ((IStructuredSelection)event.getSelection()).iterator();
				TreeDB db=null;
				SortedMap<String, List<TreeNode>> nodes = new TreeMap<String, List<TreeNode>>();
				SortedMap<String, List<TreeNode>> nodes2 = new TreeMap<String, List<TreeNode>>();
				while(it.hasNext()) {
					Object obj = it.next();
					if(obj != null && obj instanceof TreeNode) {
						TreeNode node = (TreeNode) obj;
						// The first TreeNode sets the root tree, and nodes from other roots are
						// ignored.
						if (db==null) db=Instantiator.getRootTree(node.getTreeDB());
						if (db!=Instantiator.getRootTree(node.getTreeDB())) continue;						
						RequalityCNF.this.db=Instantiator.getRootTree(node.getTreeDB());
						if(!nodes.containsKey(node.getType()))
							nodes.put(node.getType(), new LinkedList<TreeNode>());
						nodes.get(node.getType()).add(node);
						// Exposed nodes are grouped by their own type, which may differ from the
						// selected node's type.
						TreeNode exp = node.getExposedNode();
						if(!nodes2.containsKey(exp.getType()))
							nodes2.put(exp.getType(), new LinkedList<TreeNode>());
						nodes2.get(exp.getType()).add(exp);
					}
				}
				// The selection is equal only when both maps have the same type keys and each pair
				// of lists holds the same nodes, in any order. For example, old {Requirement:[A]}
				// against new {Requirement:[A], Location:[L]} leaves Location in keys, so the two
				// are unequal.
				Map<String, List<TreeNode>> oldNodes = SelectionManager.getOne().getActiveNodes(EventSource.EXPLORER);
				boolean equal = true;
				Set<String> keys = new HashSet<String>(nodes.keySet());				
				for(String s : oldNodes.keySet()) {
					if(keys.contains(s)) {
						for(TreeNode node : nodes.get(s))
							if(!oldNodes.get(s).contains(node))
								equal = false;
						for(TreeNode node : oldNodes.get(s))
							if(!nodes.get(s).contains(node))
								equal = false;
						keys.remove(s);
					} else equal = false;
				}
				if(keys.size() > 0) equal = false;

				// The manager is updated only on a real change, which stops a loop with
				// uiListener.
				if(!equal)
					SelectionManager.getOne().setActiveNodes(nodes, nodes2, EventSource.EXPLORER);
			}
		}};

	/**
	 * The static flag shown limits the missing-browser dialog to once per class load. The dialog
	 * also requires the preference to be set and getBrowserType to return 0.
	 */
	public RequalityCNF() {
		super();
		activeNavigator = this;
		if (!shown && Activator.getDefault().getPreferenceStore().getBoolean(RequalityPreferences.OPEN_NO_ENGINES_DIALOGS))
		{
			shown = true;
			if (RequalityPlugin.getBrowserType() == 0)
				MessageDialog.openInformation(Activator.getDefault().getWorkbench().getActiveWorkbenchWindow().getShell(), "Browser engines are not available", "There are no available browser engines. Please install XulRunner or WebKit.\nFollow instructions from http://docs.example/en/general.en.html#browser_integration.");				
		}
			
		SelectionManager.getOne().registerProvider(this);
	}	

	/* (non-Javadoc)
	 * @see org.eclipse.ui.part.ViewPart#dispose()
	 */
	@Override
	public void dispose() {
		// Reverses the registrations made in the constructor and in createPartControl.
		super.dispose();
		activeNavigator = null;
		getCommonViewer().removeSelectionChangedListener(treeSelection);
		SelectionManager.getOne().unregisterProvider(this);
		SelectionManager.getOne().removeChangeListener(EventSource.EXPLORER, uiListener);
	}
	
	/**
	 * A key press sets each flag from the SWT modifier bit of the key code. On release, a flag is
	 * cleared only when the released key carries that bit, so releasing another key keeps it set.
	 */
	KeyListener kl = new KeyListener() {
	
		@Override
		public void keyReleased(KeyEvent e) {
			shiftPressed = shiftPressed? (e.keyCode & SWT.SHIFT)==0:false;
			ctrlPressed = ctrlPressed? (e.keyCode & SWT.CTRL)==0:false;
		}
		
		@Override
		public void keyPressed(KeyEvent e) {
			shiftPressed = (e.keyCode & SWT.SHIFT)!=0;
			ctrlPressed = (e.keyCode & SWT.CTRL)!=0;
		}
	};

	/* (non-Javadoc)
	 * @see org.eclipse.ui.navigator.CommonNavigator#createPartControl(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	public void createPartControl(final Composite aParent) {
		super.createPartControl(aParent);
		SelectionManager.getOne().addChangeListener(EventSource.EXPLORER, uiListener);			
		this.getCommonViewer().addSelectionChangedListener(treeSelection);
		this.getCommonViewer().setComparator(new RequalitySorter());
		updateStaticFilter(getCommonViewer());
		
		Display display= Display.getDefault();
		// The same release rule applies to key-up events anywhere in the display, so the flags
		// also clear when the tree has lost focus.
		display.addFilter(SWT.KeyUp, new Listener() {
			@Override
			public void handleEvent(Event e) {
				shiftPressed = shiftPressed? (e.keyCode & SWT.SHIFT)==0:false;
				ctrlPressed = ctrlPressed? (e.keyCode & SWT.CTRL)==0:false;
			}
		});
		
		this.getCommonViewer().getControl().addKeyListener(kl);

		// Linking is turned on, and the shared flag set, only when the workbench preference
		// LINK_NAVIGATOR_TO_EDITOR is false; otherwise the flag stays false.
		SharedConsts.isNavigatorLinkingEnabled = false;
		final boolean isLinkWithEditor = PlatformUI.getPreferenceStore().getBoolean("LINK_NAVIGATOR_TO_EDITOR");
		if (!isLinkWithEditor) {
			SharedConsts.isNavigatorLinkingEnabled = true;
			setLinkingEnabled(true);	
		}		
	}

	/**
	 * Gathers the types of every AbstractNodeFilter on the viewer into a set that the content
	 * provider's static filter captures. Nodes of those types, null nodes and nodes with a null
	 * type are hidden. It runs on creation and on each refresh, so filter changes take effect.
	 */
	private void updateStaticFilter(CommonViewer cv  ){
		final SortedSet<String> tps = new TreeSet<String>();
		for(ViewerFilter o : cv.getFilters()){
			if (o instanceof AbstractNodeFilter){
				tps.addAll(Arrays.asList(((AbstractNodeFilter)o).getFilterTypes()));
			}
		}
		RequalityContentProvider.setStaticFilter(new ITreeNodeFilter(){
			@Override
			public boolean select(TreeNode node) {
				if(node==null) return false;
				String type=node.getType();
				if (type==null) return false;				
				return !tps.contains(type);
			}
		});
	}
	
	 /**
	  * refresh, add and remove do nothing while the viewer is busy. RuntimeExceptions from add are
	  * printed, and those from remove are discarded.
	  */
	 protected CommonViewer createCommonViewerObject(Composite aParent){
		CommonViewer  cv= new CommonViewer(getViewSite().getId(), aParent,SWT.MULTI|SWT.H_SCROLL|SWT.V_SCROLL){
			@Override
			public void refresh() {
				if (isBusy()) return;
				updateStaticFilter(this);
				super.refresh();
			}

			@Override
			public void add(Object parentElement, Object[] childElements) {
				try	{
					if (isBusy()) return;
					super.add(parentElement, childElements);
				}
				catch (RuntimeException re){
					re.printStackTrace();
				}
			}
			
			@Override
			public void remove(Object[] elements) {
				try	{
					if (isBusy()) return;
					super.remove(elements);
				}
				catch (RuntimeException re){
				}
			}
		};
		return cv;
	}
	 
	 public String getContributorId() {
		 return "com.galdafen.requality.views.RequalityPropertyContributor";
	 }

	 @Override
	 @SuppressWarnings( { "unchecked" } )
	 public Object getAdapter(final Class adapter) {

		 // The tabbed page takes this view as contributor, so getContributorId decides which tab
		 // set it shows.
		 if (adapter == IPropertySheetPage.class) {
			 return new TabbedPropertySheetPage(this);
		 }
		 return super.getAdapter(adapter);
	 }

	 /**
	  * IFile elements are resolved to nodes through EclipseTracker; elements that cannot be
	  * resolved and other objects are dropped. Returns null, never an empty list, when there is no
	  * navigator, no structured selection or no nodes.
	  */
	 protected synchronized static List<TreeNode> getSelectedNodes() {
		 if (activeNavigator == null) {
			 return null;
		 }
		 ISelection selection = activeNavigator.getCommonViewer().getSelection();
		 if(!(selection instanceof IStructuredSelection))
			 return null;
		 IStructuredSelection selected = (IStructuredSelection) selection;
		 if (selected.isEmpty()) {
			 return null;
		 }
		 List<TreeNode> nodes = new ArrayList<TreeNode> ();
		 for(Object obj : selected.toList()) {
			 if(obj instanceof TreeNode) {
				 TreeNode node = (TreeNode) obj;
				 nodes.add(node);
			 } else if(obj instanceof IFile) {
				 TreeNode node = EclipseTracker.getNodeByResource((IFile) obj); 
				 if(node != null)
					 nodes.add(node);
			 }
		 }
		 if (nodes.size() > 0) {
			 return nodes;
		 }
		 return null;
	 }
	 /**
	  * Returns the raw selected elements, with null in the same cases as getSelectedNodes.
	  */
	 public static synchronized List<Object> getSelectedObj() {
		 if (activeNavigator == null) {
			 return null;
		 }
		 ISelection selection = activeNavigator.getCommonViewer().getSelection();
		 if(!(selection instanceof IStructuredSelection))
			 return null;
		 IStructuredSelection selected = (IStructuredSelection) selection;
		 if (selected.isEmpty()) {
			 return null;
		 }
		 return selected.toList();		 
	 }

	 private Map<UUID, Long> lastUpdate = new HashMap<UUID, Long>();

	 /**
	  * Skipped while the viewer is busy; otherwise the refresh time is stored per node UUID and
	  * any exception from the refresh is ignored.
	  */
	 public void refresh(TreeNode tn) {
		 if (tn == null) {
			 return;
		 }
		 if (getCommonViewer()!=null ){
			 if (!getCommonViewer().isBusy()){
				 try	{
					 Long now = System.currentTimeMillis();
					 lastUpdate.put(tn.getUUId(), now);
					 getCommonViewer().refresh(tn);
				 } catch (Exception e){
		
			 }}
		 }
	 }

	 /* (non-Javadoc)
	 * @see org.eclipse.ui.navigator.CommonNavigator#getInitialInput()
	 */
	@Override
	protected Object getInitialInput() {
		// The workspace root is used when the navigator supplies no input.
		if (super.getInitialInput() == null) {
			return ResourcesPlugin.getWorkspace().getRoot();
		}
		return super.getInitialInput();
	}

	/**
	 * getSelectedNodes returns null when nothing is selected, and that null is passed straight to
	 * toMap.
	 */
	@Override
	public Map<String, List<TreeNode>> getSelection() {
		List<TreeNode> nodes = getSelectedNodes();
		return SelectionManager.toMap(nodes);
	}

	@Override
	public String getGroupId() {
		return EventSource.EXPLORER;
	}

	@Override
	public boolean contains(ISchedulingRule rule) {
		return false;
	}

	/**
	 * Conflicting only with itself means jobs that use this view as their rule run one at a time.
	 */
	@Override
	public boolean isConflicting(ISchedulingRule rule) {
		return rule == this;
	}
	private static boolean shown = false;
}
