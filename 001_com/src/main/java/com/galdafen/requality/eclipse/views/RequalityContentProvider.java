/*
 * Supplies a JFace tree viewer with projects and tree nodes from one or more tree databases,
 * passing children through per-instance filters and one static filter shared by all instances. It
 * registers with the plugin's trees tracker so that a change listener is attached to each database
 * it follows; that listener turns node events into the nodes whose rows need refreshing. addToch
 * collects those nodes in a set guarded by a read-write lock and keeps at most one UI job
 * scheduled, which refreshes only nodes visible under expanded elements and keeps taking new
 * arrivals within short time windows. inputChanged rebuilds the database list and listener
 * registrations.
 */
package com.galdafen.requality.eclipse.views;

import com.galdafen.requality.core.ChangesSet;
import com.galdafen.requality.core.DefaultTreeChangeListener;
import com.galdafen.requality.core.ITreeChangeListener;
import com.galdafen.requality.core.ITreeNodeFilter;
import com.galdafen.requality.core.Moment;
import com.galdafen.requality.core.NodeNotFoundException;
import com.galdafen.requality.core.SortingSettings;
import com.galdafen.requality.core.TreeDB;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.core.TreeNodeChangeEvent;
import com.galdafen.requality.core.attribute.Attribute;
import com.galdafen.requality.core.instancer.Instantiator;
import com.galdafen.requality.eclipse.RequalityPlugin;
import com.galdafen.requality.eclipse.core.EclipseTracker;
import com.galdafen.requality.eclipse.core.ITreeStateListener;
import com.galdafen.requality.eclipse.ui.ObjectRule;
import com.galdafen.requality.eclipse.ui.cnf.RequalityCNF;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.ui.progress.UIJob;

public class RequalityContentProvider implements ITreeContentProvider {
	private TreeViewer viewer;

	private ArrayList<TreeDB> dbs = new ArrayList<TreeDB>();
	private ArrayList<ITreeNodeFilter> filters = new ArrayList<ITreeNodeFilter>();
	/**
	 * Shared by every instance; when checkStatic is true, staticFilterNode calls it directly, so
	 * it must be set through setStaticFilter before children are filtered.
	 */
	private static ITreeNodeFilter sfilter;
	private boolean checkStatic;
	public RequalityContentProvider(boolean _checkStatic){
		checkStatic = _checkStatic;
	}
	
	public RequalityContentProvider(){
		this(true);
	}

	
	
	public boolean removeFilter(ITreeNodeFilter filter){
		return filters.remove(filter);
	}
	
	public boolean addFilter(ITreeNodeFilter filter){
		return filters.add(filter);
	}
	
	/**
	 * Replaces the filter for all instances at once; the result is always true.
	 */
	public static boolean setStaticFilter(ITreeNodeFilter filter){
		sfilter = filter;
		return true;
	}
	
	/**
	 * Each callback works out which nodes must be redrawn and hands them to addToch;
	 * storedSortingSettings remembers the last sorting settings seen on a root node.
	 */
	private ITreeChangeListener treeChangeListener = new DefaultTreeChangeListener() {
		private SortingSettings storedSortingSettings = null;
		private List<TreeNode> dirtyNodes = new ArrayList<TreeNode>();

		private void guiRefresh(TreeNode node) {
			if (dirtyNodes.contains(node) || viewer.getControl().isDisposed())
				return;
			addToch(node);
				
		}

		@Override
		public void moved(TreeNode node, TreeNode oldParent, TreeNode newParent) {
			// Both parents are refreshed because the node leaves one child list and joins another;
			// when the UUIDs match, the parent is queued only once.
			addToch(newParent);
			if (!oldParent.getUUId().equals(newParent.getUUId())) {
				addToch(oldParent);
			}
			addToch(node);
		}

		@Override
		public void deleted(TreeNode node) {
			
			if (node == null)
				return;
			// The shown parent is queued with the node because the deleted node's row disappears
			// from the parent's child list.
			addToch(node, node.getShownParent());
		}

		@Override
		public void changed(TreeNode node, ChangesSet<Attribute> what) {
			// A root node whose sorting settings changed gets a full viewer refresh instead;
			// otherwise only a change to "_label" or to an attribute RequalityCNF reports as shown
			// needs a redraw.
			if (rootActions(node))
				return;
			boolean changeIt = false;
			for (String w : what.getAll()){
				if ((w.equals("_label")) || 
					RequalityCNF.isShown(w)){
					changeIt = true;
				}
			}
			if (changeIt)
				addToch(node);
		}

		@Override
		public void created(TreeNode node) {
			// A new node appears as a new row under its shown parent, so the parent is what gets
			// refreshed.
			addToch(node.getShownParent());
		}
		@Override
		public void childrenOrderChanged(TreeNode node) {
			addToch(node);
		}

		@Override
		public void changed(List<TreeNodeChangeEvent> changes) {

			// A set, so a node touched by several events in the batch is refreshed once, through a
			// single addToch call.
			Set<TreeNode> toch = new HashSet<TreeNode>();
			for (TreeNodeChangeEvent ch : changes) {
				switch (ch.getType()) {
					case CHANGE:{
						TreeNode node = ch.getTreeNodeTarget();
						// A root whose sorting settings changed returns from the whole batch: the
						// full viewer refresh queued by rootActions covers every remaining event.
						if (node.isRoot())
							if (rootActions(node))
								return;
						boolean changeIt = false;
						boolean changeParent = false;
						@SuppressWarnings("unchecked")
						ChangesSet<Attribute> what = (ChangesSet<Attribute>) ch.getArguments()[1];
						Map<String, Attribute> newA = what.getNewMap();
						for (Map.Entry<String,Attribute> en : newA.entrySet()){
							if ((en.getKey().equals("_label")) || 
								RequalityCNF.isShown(en.getKey())){
								changeIt = true;
							}
							if (Attribute.affectsPosition(node, en.getKey()))
								changeParent = true;
							// A key that affects position makes the shown parent the target, since
							// the node may move among its siblings; scanning stops at the first
							// such key, while a plain display change keeps scanning.
							if (changeParent) {
								break;
							}
						}
						
						// getShownParentExc throws when the node is no longer in the tree; the
						// event is then dropped.
						try {
							if (changeParent)
							{
									toch.add(node.getShownParentExc());
							}else if (changeIt) {
								toch.add(node);
							}
						} catch (NodeNotFoundException e) {
							//already deleted
						}
					}
						break;
					case CHILDREN_ORDER_CHANGE:
						toch.add(ch.getTreeNodeTarget()); 
						break;
					case CREATE:
						try {
							TreeNode node = ch.getTreeNodeTarget().getShownParentExc();
							toch.add(node);
						} catch (NodeNotFoundException e) {
							//already deleted
						}
						break;
					case DELETE:
						TreeNode nd = ch.getTreeNodeTarget();
						// Argument 2 tells whether the delete event is sent before or after the
						// deletion; only the after event queues the parent.
						if (ch.getArguments()[2] == Moment.BEFORE){
							break;
						}else{
						try {
							toch.add(nd.getShownParentExc());
						} catch (NodeNotFoundException e) {
							//already deleted
						}
						}
						break;
					case MOVE:
						try {
							TreeNode node = ch.getTreeNodeTarget();
							toch.add(node);
							// Argument 1 of a move event is the old parent; the new shown parent
							// is added only when it differs from the old one.
							TreeNode old = (TreeNode) ch.getArguments()[1];
							if (old != null)
								toch.add(old);
							if (old != null && old.equals(node.getShownParentExc()))
								break;
							toch.add(node.getShownParentExc());
						} catch (NodeNotFoundException e) {
							//already deleted
						}
						break;
					default:
						break;
				}
			}
			
			addToch(toch.toArray(new TreeNode[0]));

		}

		protected boolean rootActions(TreeNode node) {
			// True only for the root node of its database whose sorting settings differ from the
			// stored ones; the first call after construction compares against null, which equals
			// returns false for.
			if (node.getUUId().equals(node.getTreeDB().getRootNode().getUUId())
					&& !node.getTreeDB().getSortingSettings().equals(storedSortingSettings)) {
				storedSortingSettings = node.getTreeDB().getSortingSettings();
				// Sorting settings changed. Refresh the viewer
				viewer.getControl().getDisplay().asyncExec(new Runnable() {
					@Override
					public void run() {
						if (viewer.getControl() != null && !viewer.getControl().isDisposed())
							viewer.refresh();
					}
				});
				return true;
			}
			return false;
		}
	};
	
	/**
	 * Maps a viewer element to a node: a TreeNode is returned as is, a tracked project gives its
	 * tree's root, and anything else, including an untracked project, gives null.
	 */
	static TreeNode extractNode(Object o){
		if (o instanceof TreeNode)
			return (TreeNode) o;
		if (o instanceof IProject){
			TreeDB db = EclipseTracker.getTracker().getTree((IProject)o);
			if (db != null)
				return db.getRootNode();
		}
		return null;
	}

	/**
	 * Keeps dbs and the listener registrations in step with the trees tracker: opening a tree
	 * attaches treeChangeListener, closing or deleting its project detaches it.
	 */
	private ITreeStateListener stateListener = new ITreeStateListener() {

		@Override
		public void open(TreeDB db) {
			dbs.add(db);
			db.addGUIListener(treeChangeListener);
		}

		@Override
		public void delete(IProject proj) {
			TreeDB db = EclipseTracker.getTracker().getTree(proj);
			if (db != null)
				close(db);
		}

		@Override
		public void close(TreeDB db) {
			db.removeGUIListener(treeChangeListener);
			dbs.remove(db);

		}

	};
		

	/**
	 * A node must pass every instance filter and then the static filter; the first rejection ends
	 * the check.
	 */
	private boolean filterNode(TreeNode node){
		for (ITreeNodeFilter filter : filters){
			if (!filter.select(node))
				return false;
		}
		return staticFilterNode(node);
	}

	private boolean staticFilterNode(TreeNode node){
		if (checkStatic)
			return node!= null && sfilter.select(node);
		else
			return true;
	}
	
	
	
	
	/**
	 * Time in milliseconds when the current job was created; the job measures its LIMIT and LIMIT2
	 * windows from it.
	 */
	private long lup = -1;
	/**
	 * The scheduled job, or null when none is pending; addToch creates a new job only while this
	 * is null.
	 */
	private UIJob uj = null;
	/**
	 * Set when nodes are added while a job exists, so the finishing job can schedule another.
	 */
	private boolean requeued = false;
	private ObjectRule viewerRule;
	/**
	 * Both limits are milliseconds since lup: passes keep running until LIMIT2 is reached, and
	 * past LIMIT a pass runs even if no new nodes arrived.
	 */
	static int LIMIT = 25;
	static int LIMIT2 = 100;
	/**
	 * Nodes waiting to be refreshed; a node stays here until a pass finds it visible and refreshes
	 * it.
	 */
	private Set<TreeNode> aset = new HashSet<TreeNode>();
	private ReadWriteLock rwl = new ReentrantReadWriteLock(false);
	private Lock wl = rwl.writeLock();
	private Lock rl = rwl.readLock();
	
	/**
	 * Queues the given nodes and schedules a batched refresh of the viewer.
	 */
	private void addToch(final TreeNode ... nodes){
		{
		// The write lock covers both the add and the check of uj, so a job finishing at the same
		// time either sees these nodes or sees requeued set.
		wl.lock();
		aset.addAll(Arrays.asList(nodes));
		try{
		// Only one job at a time; otherwise the flag below makes the running job call addToch
		// again when it finishes.
		if ((uj == null)){
			lup = System.currentTimeMillis();
			uj = new UIJob("update reqcnf"){
				public IStatus runInUIThread(IProgressMonitor monitor){
					if (viewer.getControl().isDisposed())
						return Status.CANCEL_STATUS;
					boolean wlo = false;
					boolean rlo = true;
					boolean irl = true;
					try{
					final Lock wl2 = rwl.writeLock();
					final Lock rl = rwl.readLock();
					Instantiator.readLock();
					irl = true;
					rl.lock();
						// Loop test, traced: a first pass at 5 ms takes 3 queued nodes and
						// refreshes 2 visible ones, leaving cnt 1 and max 1, so it stops; had a
						// node arrived during the pass, max would be 2 and another pass would run,
						// up to 100 ms.
						long d = System.currentTimeMillis() - lup;
						boolean first = true;
						int cnt = 0;
						int max = aset.size();
						while ((d<LIMIT2 || first) && 
								((cnt != max) || d  > LIMIT)){
							if (viewer.getControl().isDisposed())
								return Status.CANCEL_STATUS;
							first = false;
							cnt = 0;
							if (aset.size() > 0){
								// The pass works on a copy and drops the read lock during the
								// viewer work, so addToch can keep adding; requeued is cleared
								// because this copy holds everything queued so far.
								Set<TreeNode> toch = new HashSet<TreeNode>(aset);
								requeued = false;
								rl.unlock();
								rlo = false;
								
								Set<TreeNode> fch = new HashSet<TreeNode>();
								Set<TreeNode> exps = new HashSet<TreeNode>();
								
								// exps holds every expanded element and its shown children, that
								// is, the nodes whose rows may currently be on screen.
								for (Object o : viewer.getExpandedElements()){
									TreeNode on = extractNode(o);
									if (on != null){
										exps.add(on);
										for (TreeNode onc : on.getShownChildren()){
											exps.add(onc);
										}
									}
								}
								
								
								// A queued node is kept if it is itself in exps or its shown
								// parent is; cnt counts every non-null node examined.
								for (TreeNode node : toch){
									if (node == null)
										continue;
									for (TreeNode onc : exps){
										if (onc.getUUId().equals(node.getUUId())){
											fch.add(node);
											break;
										}else
											try{
										// getShownParentExc throws for a node no longer in the
										// tree; that expanded element is then skipped for this
										// node.
										if ((node.getShownParentExc() != null) && (onc.getUUId().equals(node.getShownParentExc().getUUId()))){
											TreeNode sp = node.getShownParent();
											if (sp == null)
												continue;
											fch.add(node);
											break;
										}
											}catch(NodeNotFoundException e){
												continue;
											}
									}
									cnt++;
									
								}	
								Set<TreeNode> ftoch = fch;
								if (viewer.getControl().isDisposed())
									return Status.CANCEL_STATUS;
								if (ftoch.contains(null)){
									viewer.refresh(true);									
								}else{
								// Redraw is off for the batch so the tree repaints once; the
								// finally restores it even after an early return.
								viewer.getControl().setRedraw(false);
								try{
								// The write lock is held while refreshed nodes are removed from
								// aset, so addToch waits until the batch is done.
								wl2.lock();
								wlo = true;
									
									for (TreeNode node : ftoch){
										// refresh node
										aset.remove(node);
										// Each refreshed node lowers both counters, so cnt ends as
										// the number of examined nodes not refreshed, for the loop
										// test.
										max--;
										cnt--;
										if (viewer.getControl().isDisposed())
											return Status.CANCEL_STATUS;
										
										// The root node is displayed as its project, so the
										// project subtree is refreshed instead of the node.
										if (node != null && node.equals(node.getTreeDB().getRootNode())){
											TreeNode nde = node;
											if (EclipseTracker.getResourceByNode(nde)!= null)
											viewer.refresh(EclipseTracker.getResourceByNode(nde).getProject(),true);
											continue;
										}
										// Disposed nodes are not refreshed but have already been
										// removed from aset.
										if (node != null && !node.isDisposed())
											viewer.refresh(node,true);
									}
								}finally{
									viewer.getControl().setRedraw(true);
									wl2.unlock();
									wlo = false;
								}
								}
								// The read lock is taken again to read the new size of aset for
								// the loop test.
								rl.lock();
								rlo = true;
								max = aset.size();
							}
							d  = System.currentTimeMillis() - lup;
						} 
						
					}finally{
						// Releases whichever lock the job still holds, including after a cancel
						// from inside the loop.
						if (rlo)
							rl.unlock();
						if (wlo)
							wl.unlock();
						// Clearing uj lets the next addToch schedule a new job. Nodes queued
						// after the last copy of aset get a new job here.
						boolean again = false;
						wl.lock();
						try{
							uj = null;
							again = requeued;
							requeued = false;
						}finally{
							wl.unlock();
						}
						// The Instantiator read lock taken at the start is released only after uj
						// has been cleared.
						if (irl)
							Instantiator.readUnlock();
						if (again)
							addToch();
					}
					
					
					return Status.OK_STATUS;
				}
			};
			// viewerRule, built per viewer in inputChanged, makes jobs with the same rule run one
			// after another.
			uj.setRule(viewerRule);
			uj.setPriority(30);
			uj.schedule();
		}else{
			requeued = true;
		}
		}finally{
			wl.unlock();
		}
		}

	}

	/**
	 * Detaches from the tracker and from every followed database; dbs keeps its contents.
	 */
	public void dispose() {
		RequalityPlugin.getTreesTracker().removeListener(stateListener);
		for (TreeDB db : dbs)
			db.removeGUIListener(treeChangeListener);
	}

	@Override
	public void inputChanged(Viewer _viewer, Object oldInput, Object newInput) {
		// Removing before adding keeps the state listener registered once, however often the input
		// changes.
		RequalityPlugin.getTreesTracker().removeListener(stateListener);
		// Any viewer other than a TreeViewer is rejected with IllegalArgumentException.
		if (!(_viewer instanceof TreeViewer))
			throw new IllegalArgumentException();
		this.viewer = (TreeViewer) _viewer;
		// should be only one thread to serve dirty nodes
		viewerRule = new ObjectRule(_viewer);

		for (TreeDB db : dbs){
			db.removeGUIListener(treeChangeListener);
		}

		// The database list is rebuilt from the new input; with null input none are followed, but
		// the state listener stays registered so later opened trees are still attached.
		dbs.clear();
		RequalityPlugin.getTreesTracker().addListener(stateListener);
		
		if (newInput == null)
			return;
		if (newInput instanceof TreeNode) {
			dbs.add(((TreeNode) newInput).getTreeDB());
		} else if (newInput instanceof IWorkspaceRoot) {
			dbs.addAll(Arrays.asList(RequalityPlugin.getTreesTracker().getTrees()));
		} else if (newInput instanceof Object[]) {
			// Only the first element of an array input is used, and it must be a TreeNode.
			dbs.add(((TreeNode)((Object[])newInput)[0]).getTreeDB());
		} else if (newInput instanceof TreeDB) {
			dbs.add((TreeDB) newInput);
		} else
			throw new IllegalArgumentException();
		for (TreeDB db : dbs){	
			db.addGUIListener(treeChangeListener);
		}
		// A full refresh is posted so the viewer redraws with the new input after this call
		// returns.
		viewer.getControl().getDisplay().asyncExec(new Runnable() {
			@Override
			public void run() {
				if (viewer.getControl() != null && !viewer.getControl().isDisposed())
					viewer.refresh();
			}
		});

	}

	@Override
	public Object[] getElements(Object inputElement) {
		// Workspace root gives every project in the workspace, a node gives its filtered sorted
		// shown children, a database gives its project, and an array is returned unchanged as the
		// top-level items.
		if (inputElement instanceof IWorkspaceRoot) {
			return ResourcesPlugin.getWorkspace().getRoot().getProjects();
		} else if (inputElement instanceof TreeNode) {
			TreeNode nodeInput = (TreeNode) inputElement;
			ArrayList<TreeNode> result = new ArrayList<TreeNode>();
			for (TreeNode node : nodeInput.getSortedShownChildren()) {
				if (node != null && filterNode(node))
					result.add(node);
			}
			
			return result.toArray(new TreeNode[0]);
		} else if (inputElement instanceof TreeDB) {
			return new Object[] {EclipseTracker.getTracker().getProject((TreeDB) inputElement)};
		} else if (inputElement instanceof Object[]) {
			return (Object[])inputElement;
		}
		return new Object[0];
	}

	/**
	 * Resolves an element to the node whose children it shows: an open project with a tracked tree
	 * gives that tree's root, a node gives itself, a database gives its root; anything else gives
	 * null.
	 */
	private TreeNode getTreeNode(Object parentElement) {
		TreeNode parent = null;
		if (parentElement instanceof IProject) {
			IProject project = (IProject) parentElement;
			if (!project.isOpen())
				return null;
			
			if (EclipseTracker.getTracker().getTree(project) != null && EclipseTracker.getTracker().getTree(project).getRootNode() != null){
				parent = EclipseTracker.getTracker().getTree(project).getRootNode();
			}
		}
		if (parentElement instanceof TreeNode) {
			parent = (TreeNode) parentElement;
		}
		if (parentElement instanceof TreeDB) {
			parent = ((TreeDB) parentElement).getRootNode();
		}
		return parent;
	}

	@Override
	public Object[] getChildren(Object parentElement) {
		// Closed projects show no children; getTreeNode would also give null for them.
		if (parentElement instanceof IProject && !((IProject) parentElement).isOpen())
			return new Object[0];
		
		final TreeNode parent = getTreeNode(parentElement);
		if (parent == null)
			return new Object[0];
			
		final ArrayList<TreeNode> result = new ArrayList<TreeNode>();
		for (TreeNode node : parent.getSortedShownChildren()) {
			if (filterNode(node))
				result.add(node);
		}
		return result.toArray(new TreeNode[0]);
	}

	@Override
	public Object getParent(Object element) {
		if (element instanceof TreeNode) {
			TreeNode node = (TreeNode) element;
			if (node.isDisposed())
				return null;
			// The root node is shown as its project, so children of the root report the project as
			// their parent; a disposed node reports none.
			if (node.getTreeDB().getRootNode().equals(node.getShownParent()))
				return EclipseTracker.getTracker().getProject(((TreeNode) element).getTreeDB());
			return node.getShownParent();
		}
		return null;
	}

	@Override
	public boolean hasChildren(Object element) {
		// Counts the child UUIDs instead of building the children, and applies only the static
		// filter, not the instance filters.
		final TreeNode node = getTreeNode(element);
		if (node == null)
			return false;

		// TreeNode has children rigth now:
		List<UUID> chi = node.getWorkChildrenUUIDs() ;
		if (chi.size() == 0)
			return false;
		
			// Example: with three child UUIDs, one rejected by the static filter and one that
			// throws, x ends at 1 and the result is true; a child resolved as null still counts as
			// present.
			TreeDB db = node.getTreeDB();
			int x = chi.size(); 
			for (UUID o : chi){
				try{
				TreeNode nde = db.getCachedNodeOrVirt(o);
				if (nde != null && !staticFilterNode(nde)){
					x--;
				}
				}catch(RuntimeException re){
					// the child could not be resolved; count it as absent
					re.printStackTrace();
					x--;
				}
			}
				
			return x>0;
	}
	
}
