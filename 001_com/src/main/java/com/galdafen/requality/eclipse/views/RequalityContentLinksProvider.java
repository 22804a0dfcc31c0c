/*
 * Supplies a JFace tree viewer with the links of one input node, grouped as outgoing references,
 * terms, incoming references and term referrers, and keeps that view current as the trees change.
 * inputChanged binds the provider to the viewer, collects the TreeDBs behind the input and
 * registers a change listener on each, plus a state listener that follows trees opening and
 * closing. Per-node change callbacks queue nodes into a lock-guarded set that at most one pending
 * UIJob drains in timed passes, refreshing only nodes near expanded elements. Batched change lists
 * trigger a full asynchronous refresh instead. A refresh resets rootInited so the next getChildren
 * call on the input node rebuilds the groups.
 */
package com.galdafen.requality.eclipse.views;

import com.galdafen.requality.core.ChangesSet;
import com.galdafen.requality.core.DefaultTreeChangeListener;
import com.galdafen.requality.core.ITreeChangeListener;
import com.galdafen.requality.core.NodeNotFoundException;
import com.galdafen.requality.core.TreeDB;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.core.TreeNodeChangeEvent;
import com.galdafen.requality.core.attribute.Attribute;
import com.galdafen.requality.core.attribute.ReferenceValue;
import com.galdafen.requality.core.instancer.Instantiator;
import com.galdafen.requality.eclipse.RequalityPlugin;
import com.galdafen.requality.eclipse.core.EclipseTracker;
import com.galdafen.requality.eclipse.core.ITreeStateListener;
import com.galdafen.requality.eclipse.ui.ObjectRule;
import com.galdafen.requality.eclipse.ui.RequalityLCNF;
import com.galdafen.requality.eclipse.ui.cnf.RequalityCNF;
import com.galdafen.requality.report.TraceabilityDataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.viewers.AbstractTreeViewer;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.progress.UIJob;

public class RequalityContentLinksProvider implements ITreeContentProvider {

	/**
	 * Assigned in inputChanged; the listeners, the refresh job and getChildren all use it, so they
	 * expect inputChanged to have run first.
	 */
	private TreeViewer viewer;

	// trees
	private ArrayList<TreeDB> dbs = new ArrayList<TreeDB>();
	/**
	 * One-shot gate for building the root's link groups: getChildren builds them only while this
	 * is below 1 and then increments it, so later calls for the input node return nothing until
	 * refresh or inputChanged reset it to 0.
	 */
	private byte rootInited = 0;
	private ObjectRule viewerRule;

	/**
	 * Resets the group gate before refreshing so the viewer's call back into getChildren rebuilds
	 * the groups; a null node refreshes the whole viewer. Expanding to level 3 then reopens the
	 * groups and their entries.
	 */
	private void refresh(TreeNode node, boolean b) {
		rootInited = 0;
		if (node != null)
			viewer.refresh(node, b);
		else
			viewer.refresh(b);
		viewer.expandToLevel(3);
	}

	/**
	 * Decides whether a changed attribute named w matters to the view. The term keys always count;
	 * other keys count when RequalityCNF shows them or when the value is null or a reference.
	 * Example: an unshown key with a plain non-reference value gives false.
	 */
	private boolean isShown(String w, Attribute val) {
		if (!w.equals("_terms") && !w.equals("_termsRev"))
			if (RequalityCNF.isShown(w))
				return true;
			else if (val != null && !val.isReference())
				return false;
			else
				return true;
		return true;
	}

	/**
	 * Nodes waiting for a GUI refresh; addToch writes it under wl and the job reads it under rl.
	 */
	private Set<TreeNode> aset = new HashSet<TreeNode>();
	private ReadWriteLock rwl = new ReentrantReadWriteLock(false);
	private Lock wl = rwl.writeLock();
	private Lock rl = rwl.readLock();
	/**
	 * Pending refresh job; non-null while one is scheduled or running, so addToch creates no
	 * second job until the job's finally clears it.
	 */
	private UIJob uj = null;
	/**
	 * Creation time of the current job; the job measures its elapsed time from here.
	 */
	private long lup = -1;

	/**
	 * Queues nodes for refresh and, when no job is pending, schedules a UIJob to process them. A
	 * null node is queued but skipped by the job.
	 */
	private void addToch(TreeNode... as) {
		wl.lock();
		aset.addAll(Arrays.asList(as));
		try {
			if (uj == null) {
				lup = System.currentTimeMillis();
				// Each pass snapshots aset, drops the read lock, and picks nodes whose UUID
				// matches an expanded element or one of its shown children, or whose shown parent
				// does; only those are refreshed and removed, the rest stay queued.
				uj = new UIJob("update reqcnf") {
					@Override
					public IStatus runInUIThread(IProgressMonitor monitor) {
						boolean wlo = false;
						boolean rlo = true;
						try {
							Lock wl = rwl.writeLock();
							Lock rl = RequalityContentLinksProvider.this.rwl.readLock();
							rl.lock();

							long d = System.currentTimeMillis() - lup;
							boolean first = true;
							int cnt = 0;
							int max = aset.size();
							// Passes continue under LIMIT2 (the first always runs) while the last
							// pass left unseen nodes or LIMIT has passed. Example: aset holds
							// expanded A and collapsed B; the pass counts cnt=2, refreshes A, so
							// max and cnt drop to 1, then max becomes aset.size()=1; cnt equals
							// max, so the loop ends unless elapsed exceeds LIMIT, and B waits for
							// a later job.
							while ((d < RequalityContentProvider.LIMIT2 || first)
									&& (cnt != max || d > RequalityContentProvider.LIMIT)) {
								first = false;
								cnt = 0;
								if (aset.size() > 0) {
									// Copied so the viewer work below runs without the read lock
									// while addToch may still add nodes.
									Set<TreeNode> toch = new HashSet<TreeNode>(aset);
									rl.unlock();
									rlo = false;

									Set<TreeNode> fch = new HashSet<TreeNode>();
									Set<TreeNode> exps = new HashSet<TreeNode>();
									for (Object o : viewer.getExpandedElements()) {
										TreeNode on = RequalityContentProvider.extractNode(o);
										if (on != null) {
											exps.add(on);
											for (TreeNode onc : on.getShownChildren()) {
												exps.add(onc);
											}
										}
									}
									for (TreeNode node : toch) {
										if (node == null)
											continue;
										for (TreeNode onc : exps) {
											if (onc.getUUId().equals(node.getUUId())) {
												fch.add(node);
												break;
											} else {
												// getShownParentExc may throw NodeNotFoundException;
												// the node is then simply not matched against this
												// element.
												try {
													if (node.getShownParentExc() != null
															&& onc.getUUId().equals(node.getShownParentExc().getUUId())) {
														TreeNode sp = node.getShownParent();
														// A node whose shown parent resolves to null is not
														// taken for this element and the search goes on.
														if (sp == null) {
															continue;
														} else {
															fch.add(node);
														}
														break;
													}
												} catch (NodeNotFoundException e) {
												}
											}
										}
										// Counts every non-null node examined in this pass,
										// matched or not, for comparison with max.
										cnt++;
									}
									final Set<TreeNode> ftoch = fch;
									if (viewer.getControl().isDisposed())
										return Status.CANCEL_STATUS;
									if (ftoch.contains(null))
										viewer.refresh(true);
									else {
										// Redraw is off while matched nodes are refreshed and is
										// restored in the finally block.
										viewer.getControl().setRedraw(false);
										try {
											// The write lock keeps addToch from changing aset
											// while matched nodes are removed.
											wl.lock();
											wlo = true;
											for (TreeNode node : ftoch) {
												aset.remove(node);
												max--;
												cnt--;
												if (viewer.getControl().isDisposed())
													return Status.CANCEL_STATUS;
												// A change at the tree root refreshes the project
												// element shown for that tree and ends this job at
												// once.
												if (node != null && node.equals(node.getTreeDB().getRootNode())) {
													final TreeNode nde = node;
													if (EclipseTracker.getResourceByNode(nde) != null)
														viewer.refresh(EclipseTracker.getResourceByNode(nde).getProject(), true);
													return Status.OK_STATUS;
												} else if (node != null && !node.isDisposed())
													viewer.refresh(node, true);
											}
										} finally {
											viewer.getControl().setRedraw(true);
											wl.unlock();
											wlo = false;
										}
									}
									// Reacquire the read lock for the loop test; max now holds the
									// nodes still queued.
									rl.lock();
									rlo = true;
									max = aset.size();
								}
								d = System.currentTimeMillis() - lup;
							}
						} finally {
							// Release whichever lock this run still holds, then clear uj so the
							// next addToch schedules a fresh job.
							if (rlo)
								RequalityContentLinksProvider.this.rl.unlock();
							if (wlo)
								RequalityContentLinksProvider.this.wl.unlock();
							uj = null;
						}
						return Status.OK_STATUS;
					}
				};
				// Scheduled under the rule built from the viewer in inputChanged.
				uj.setRule(viewerRule);
				uj.setPriority(UIJob.LONG);
				uj.schedule();
			}
		} finally {
			wl.unlock();
		}
	}

	/**
	 * Receives change events from each registered TreeDB. Single-event callbacks queue nodes
	 * through addToch; the list callback collects affected nodes and schedules one full viewer
	 * refresh on the display thread.
	 */
	private ITreeChangeListener treeChangeListener = new DefaultTreeChangeListener() {
		private List<TreeNode> dirtyNodes = new ArrayList<TreeNode>();

		private void guiRefresh(TreeNode node) {
			addToch(node);
		}

		@Override
		public void moved(TreeNode node, TreeNode oldParent, TreeNode newParent) {
			guiRefresh(oldParent);
			if (oldParent != null && newParent != null && !oldParent.getUUId().equals(newParent.getUUId()))
				guiRefresh(newParent);
			guiRefresh(node);
		}

		@Override
		public void deleted(TreeNode node) {
			for (Object o : viewer.getExpandedElements()) {
				if (o instanceof TreeNode)
					if (((TreeNode) o).getUUId().equals(node.getUUId())) {
						guiRefresh((TreeNode) o);
					}
			}
		}

		@Override
		public void changed(TreeNode node, ChangesSet<Attribute> cs) {
			boolean changeIt = false;
			Map<String, Attribute> newA = cs.getNewMap();
			for (Map.Entry<String, Attribute> en : newA.entrySet()) {
				Attribute a = en.getValue();
				Attribute old = cs.getOld(en.getKey());
				if (en.getKey().equals("_label") || isShown(en.getKey(), a))
					changeIt = true;
				if (!changeIt) {
					if (a != null && a.isReference()) {
						changeIt = true;
					}
					if (!changeIt && old != null && old.isReference()) {
						changeIt = true;
					}
				}
			}
			if (changeIt)
				guiRefresh(node);
		}

		@Override
		public void created(TreeNode node) {
			guiRefresh(node);
		}

		@Override
		public void changed(List<TreeNodeChangeEvent> changes) {
			Set<TreeNode> toch = new HashSet<TreeNode>();
			for (TreeNodeChangeEvent ch : changes) {
				switch (ch.getType()) {
				case MOVE: {
					TreeNode node = ch.getTreeNodeTarget();
					toch.add(node);
					// Argument 1 of a move event is read as the old parent; the node's current
					// shown parent is added too unless it is that same node.
					TreeNode old = (TreeNode) ch.getArguments()[1];
					if (old != null)
						toch.add(old);
					if (old != null && old.equals(node.getShownParent())) {
					} else
						toch.add(node.getShownParent());
					break;
				}
				case DELETE:
					toch.add(null);
					break;
				case CREATE:
					toch.add(ch.getTreeNodeTarget());
					break;
				case CACHE_CHANGE:
					toch.add(ch.getTreeNodeTarget());
					break;
				default:
					break;
				case CHANGE:
					TreeNode node = ch.getTreeNodeTarget();
					boolean changeIt = false;
					boolean changeParent = false;
					@SuppressWarnings("unchecked") ChangesSet<Attribute> what = (ChangesSet<Attribute>) ch.getArguments()[1];
					{
						Map<String, Attribute> newA = what.getNewMap();
						for (Map.Entry<String, Attribute> en : newA.entrySet()) {
							Attribute a = en.getValue();
							Attribute old = what.getOld(en.getKey());
							if (en.getKey().equals("_label") || isShown(en.getKey(), a))
								changeIt = true;
							// A key that affects the node's position means the parent must be
							// refreshed instead, so the scan stops at the first such key.
							if (Attribute.affectsPosition(node, en.getKey()))
								changeParent = true;
							if (!changeIt) {
								if (a != null && a.isReference()) {
									changeIt = true;
								}
								if (!changeIt && old != null && old.isReference()) {
									changeIt = true;
								}
							}
							if (changeParent)
								break;
						}
					}
					if (changeParent)
						toch.add(node.getShownParent());
					else if (changeIt)
						toch.add(node);
					break;
				}
			}
			final Set<TreeNode> ftoch = toch;
			if (ftoch.size() > 0) {
				// Runs on the display thread; both branches end in a refresh of the whole viewer,
				// which also resets the group gate.
				Display.getDefault().asyncExec(new Runnable() {
					@Override
					public void run() {
						if (viewer.getControl().isDisposed())
							return;

						Object o = viewer.getInput();
						if (o != null && o instanceof TreeNode && !ftoch.contains(null)) {
							if (ftoch.size() != 0)
								refresh(null, true);
						} else
							refresh(null, true);
					}
				});
			}
		}
	};

	/**
	 * Keeps dbs in step with trees opening, closing and project deletion; only open also registers
	 * the change listener.
	 */
	private ITreeStateListener stateListener = new ITreeStateListener() {

		@Override
		public void open(TreeDB db) {
			dbs.add(db);
			db.addGUIListener(treeChangeListener);
		}

		@Override
		public void delete(IProject proj) {
			dbs.remove(EclipseTracker.getTracker().getTree(proj));
		}

		@Override
		public void close(TreeDB db) {
			dbs.remove(db);
		}
	};

	@Override
	public void dispose() {
		RequalityPlugin.getTreesTracker().removeListener(stateListener);
	}

	@Override
	public void inputChanged(final Viewer viewer, Object oldInput, Object newInput) {
		rootInited = 0;
		RequalityPlugin.getTreesTracker().removeListener(stateListener);
		if (!(viewer instanceof TreeViewer))
			throw new IllegalArgumentException();
		this.viewer = (TreeViewer) viewer;
		viewerRule = new ObjectRule(viewer);
		for (TreeDB db : dbs) {
			db.removeGUIListener(treeChangeListener);
		}
		dbs.clear();
		RequalityPlugin.getTreesTracker().addListener(stateListener);
		if (newInput == null)
			return;
		if (newInput instanceof TreeNode)
			dbs.add(((TreeNode) newInput).getTreeDB());
		else if (newInput instanceof IWorkspaceRoot)
			dbs.addAll(Arrays.asList(RequalityPlugin.getTreesTracker().getTrees()));
		else if (newInput instanceof Object[])
			dbs.add(((TreeNode) ((Object[]) newInput)[0]).getTreeDB());
		else if (newInput instanceof TreeDB)
			dbs.add((TreeDB) newInput);
		else
			throw new IllegalArgumentException();
		for (TreeDB db : dbs) {
			db.addGUIListener(treeChangeListener);
		}
		// The first refresh and full expansion run later on the display thread, after the viewer
		// holds the new input, and only while its control exists.
		viewer.getControl().getDisplay().asyncExec(new Runnable() {
			@Override
			public void run() {
				if (RequalityContentLinksProvider.this.viewer.getControl() != null
						&& !RequalityContentLinksProvider.this.viewer.getControl().isDisposed()) {
					refresh(null, true);
					((AbstractTreeViewer) viewer).expandAll();
				}
			}
		});
	}

	/**
	 * A top-level section under the input node: a label, whether it lists incoming links, and its
	 * entries. getChildren assigns links after construction and returns them directly as the
	 * section's children.
	 */
	public static class TestNodeLinksGroup {
		private boolean incoming;
		private Object[] links;
		private TreeNode par;
		private String lbl;

		public TestNodeLinksGroup(TreeNode node, String lbl, boolean incoming, Object[] links) {
			this.incoming = incoming;
			this.links = links;
			this.lbl = lbl;
			this.par = node;
		}

		public String toString() {
			return lbl;
		}

		public TreeNode getParent() {
			return par;
		}

		public boolean isUp() {
			return incoming;
		}
	}

	/**
	 * One named link type holding several targets or unresolved reference texts, which are its
	 * children.
	 */
	public static class TestNodeLinks {
		private String name;
		private Object[] nodes;
		private TreeNode target;
		private boolean isup;
		private TestNodeLinksGroup par;

		public TestNodeLinks(TestNodeLinksGroup utg, boolean isup, TreeNode node, String name, Object[] linked) {
			this.nodes = linked;
			this.name = name;
			this.target = node;
			this.isup = isup;
			this.par = utg;
		}

		public boolean isUp() {
			return isup;
		}

		public Object[] getChildren() {
			return nodes;
		}

		/**
		 * Incoming entries show the reverse name of the bracket-stripped link name, looked up
		 * through the tree's root; outgoing ones keep their name.
		 */
		public String toString() {
			if (isup)
				return TraceabilityDataSource.getRevertName(Instantiator.getRootTree(target.getTreeDB()),
						removeBrack(name));
			else
				return name;
		}

		public TreeNode getTarget() {
			return target;
		}

		public TestNodeLinksGroup getParent() {
			return par;
		}
	}

	@Override
	public Object[] getElements(Object inputElement) {
		return getChildren(inputElement);
	}

	/**
	 * Maps an element to its tree node: an open project or a TreeDB gives the root node, a
	 * PrefixAndTreeNode its wrapped node, a TreeNode itself; anything else, or a project with no
	 * loaded tree, gives null.
	 */
	private TreeNode getTreeNode(Object parentElement) {
		TreeNode parent = null;
		if (parentElement instanceof IProject) {
			IProject project = (IProject) parentElement;
			if (!project.isOpen())
				return null;
			if (EclipseTracker.getTracker().getTree(project) != null
					&& EclipseTracker.getTracker().getTree(project).getRootNode() != null)
				parent = EclipseTracker.getTracker().getTree(project).getRootNode();
		}
		if (parentElement instanceof TreeNode)
			parent = (TreeNode) parentElement;
		if (parentElement instanceof PrefixAndTreeNode) {
			parent = ((PrefixAndTreeNode) parentElement).getNode();
		}
		if (parentElement instanceof TreeDB)
			parent = ((TreeDB) parentElement).getRootNode();
		return parent;
	}

	@Override
	public Object[] getChildren(Object parentElement) {
		if (parentElement instanceof IProject) {
			IProject project = (IProject) parentElement;
			if (!project.isOpen())
				return new Object[0];
		}
		if (parentElement instanceof TestNodeLinksGroup)
			return ((TestNodeLinksGroup) parentElement).links;
		if (parentElement instanceof TreeNode && parentElement == getTreeNode(viewer.getInput())) {
			if (rootInited < 1) {
				rootInited++;
				TreeNode parent = getTreeNode(parentElement);
				Map<String, ReferenceValue[]> links = parent.getLinksOrErrors(false);
				Map<String, Object> rlinks = new HashMap<String, Object>();
				// Reverse links are copied into lists without disposed nodes; a key appears only
				// once a live node is added, so each list is non-empty.
				Map<String, Set<TreeNode>> revlinks = parent.getRevertLinks(false);
				if (revlinks != null)
					for (String s : revlinks.keySet()) {
						for (TreeNode nd : revlinks.get(s)) {
							if (!nd.isDisposed()) {
								if (!rlinks.containsKey(s))
									rlinks.put(s, new ArrayList<TreeNode>());
								((ArrayList<TreeNode>) rlinks.get(s)).add(nd);
							}
						}
					}

				List<Object> tnl = new ArrayList<Object>();
				// Null or empty filters show every key, otherwise only listed keys; keys starting
				// with an underscore are always hidden.
				Set<String> fl = RequalityLCNF.getFilters(parent.getTreeDB());
				List<TestNodeLinksGroup> grps = new ArrayList<TestNodeLinksGroup>();
				TestNodeLinksGroup utg = new TestNodeLinksGroup(parent, "Outcoming", false, tnl.toArray());
				// Bit 1 of the reference direction enables the outgoing, terms and term-referrer
				// sections, bit 2 the incoming one; for example 2 shows only Incoming.
				if ((RequalityLCNF.getReferenceDirection() & 1) == 1) {
					Map<String, Object[]> alinks = new HashMap<String, Object[]>();
					List<String> names = new LinkedList<String>();
					for (String s : links.keySet()) {
						final String key = removeBrack(s);
						if (!key.startsWith("_") && (fl == null || fl.contains(key) || fl.isEmpty())) {
							names.add(key);
							ReferenceValue[] rvs = links.get(s);
							Set<Object> alo = new HashSet<Object>();
							for (ReferenceValue rv : rvs) {
								// An unresolved reference adds its text, a resolved one all its
								// target nodes; the set drops duplicate targets.
								if (rv.hasErrorsOnResolve(parent.attrs())) {
									alo.add(rv.toString());
								} else
									alo.addAll(Arrays.asList(rv.getNodes(parent.attrs())));
							}
							alinks.put(key, alo.toArray());
						}
					}
					for (String s : alinks.keySet()) {
						// One target node is shown inline with a "name: " prefix; several, or the text
						// of an unresolved reference, are grouped under a TestNodeLinks entry. Empty
						// keys are dropped.
						if (alinks.get(s).length > 0)
							if (alinks.get(s).length > 1 || !(alinks.get(s)[0] instanceof TreeNode))
								tnl.add(new TestNodeLinks(utg, false, parent, s, alinks.get(s)));
							else
								tnl.add(new PrefixAndTreeNode((TreeNode) alinks.get(s)[0], s + ": "));
					}
				}
				// Entries are attached once collected, and a section with none is left out.
				utg.links = tnl.toArray();
				if (utg.links.length > 0)
					grps.add(utg);
				tnl.clear();

				// Terms used directly by this node, per attribute; a single term is shown inline
				// without the colon suffix used elsewhere.
				Map<String, Set<TreeNode>> dirt = parent.getTreeDB().getTermsStorage().getDirectTerms(parent);
				utg = new TestNodeLinksGroup(parent, "Terms", false, tnl.toArray());
				if ((RequalityLCNF.getReferenceDirection() & 1) == 1) {
					Map<String, Object[]> alinks = new HashMap<String, Object[]>();
					List<String> names = new LinkedList<String>();
					for (String s : dirt.keySet()) {
						final String key = removeBrack(s);
						if (!key.startsWith("_") && (fl == null || fl.contains(key) || fl.isEmpty())) {
							names.add(key);
							Set<Object> alo = new HashSet<Object>();
							for (TreeNode node : dirt.get(s)) {
								alo.add(node);
							}
							alinks.put(key, alo.toArray());
						}
					}
					for (String s : alinks.keySet()) {
						if (alinks.get(s).length > 0)
							if (alinks.get(s).length > 1)
								tnl.add(new TestNodeLinks(utg, false, parent, s, alinks.get(s)));
							else
								tnl.add(new PrefixAndTreeNode(true, (TreeNode) alinks.get(s)[0], s));
					}
				}
				utg.links = tnl.toArray();
				if (utg.links.length > 0)
					grps.add(utg);
				tnl.clear();

				utg = new TestNodeLinksGroup(parent, "Incoming", true, tnl.toArray());
				if ((RequalityLCNF.getReferenceDirection() & 2) == 2) {
					// Keys equal after stripping brackets are merged into one list; each list
					// holds at least one node, so iterator().next() always finds one.
					Map<String, List<Object>> alinks = new HashMap<String, List<Object>>();
					List<String> names = new LinkedList<String>();
					for (String s : rlinks.keySet()) {
						final String key = removeBrack(s);
						if (!key.startsWith("_") && (fl == null || fl.contains(key) || fl.isEmpty())) {
							names.add(key);
							if (!alinks.containsKey(key))
								alinks.put(key, new LinkedList<Object>());
							alinks.get(key).addAll((List<Object>) rlinks.get(s));
						}
					}
					for (String s : alinks.keySet()) {
						if (alinks.get(s).size() > 1)
							tnl.add(new TestNodeLinks(utg, true, parent, s, alinks.get(s).toArray()));
						else
							tnl.add(new PrefixAndTreeNode(false, (TreeNode) alinks.get(s).iterator().next(), s + ": "));
					}
				}
				utg.links = tnl.toArray();
				if (utg.links.length > 0)
					grps.add(utg);
				tnl.clear();

				// Nodes referring to this node as a term, laid out like the terms section.
				dirt = parent.getTreeDB().getTermsStorage().getRevertTerms(parent);
				utg = new TestNodeLinksGroup(parent, "Term referrers", false, tnl.toArray());
				if ((RequalityLCNF.getReferenceDirection() & 1) == 1) {
					Map<String, Object[]> alinks = new HashMap<String, Object[]>();
					List<String> names = new LinkedList<String>();
					for (String s : dirt.keySet()) {
						final String key = removeBrack(s);
						if (!key.startsWith("_") && (fl == null || fl.contains(key) || fl.isEmpty())) {
							names.add(key);
							Set<Object> alo = new HashSet<Object>();
							for (TreeNode node : dirt.get(s)) {
								alo.add(node);
							}
							alinks.put(key, alo.toArray());
						}
					}
					for (String s : alinks.keySet()) {
						if (alinks.get(s).length > 0)
							if (alinks.get(s).length > 1)
								tnl.add(new TestNodeLinks(utg, false, parent, s, alinks.get(s)));
							else
								tnl.add(new PrefixAndTreeNode((TreeNode) alinks.get(s)[0], s + ": "));
					}
				}
				utg.links = tnl.toArray();
				if (utg.links.length > 0)
					grps.add(utg);
				tnl.clear();

				// Sections come back in the order Outcoming, Terms, Incoming, Term referrers.
				return grps.toArray();
			}
		} else
			if (parentElement instanceof TestNodeLinks)
				return ((TestNodeLinks) parentElement).getChildren();
		return new Object[0];
	}

	/**
	 * Removes bracketed segments from a link name, keeping an unmatched opening bracket. Example:
	 * "traces[a]to[b]" drops "[a]" to give "tracesto[b]", searches on from index 7, and drops
	 * "[b]" to give "tracesto".
	 */
	private static String removeBrack(String s) {
		int pos = s.indexOf("[");
		while (pos > -1) {
			int end = s.indexOf("]", pos + 1);
			if (end > -1) {
				s = s.substring(0, pos) + s.substring(end + 1);
				pos = s.indexOf("[", pos + 1);
			} else {
				pos = s.indexOf("[", pos + 1);
			}
		}
		return s;
	}

	@Override
	public Object getParent(Object element) {
		if (element instanceof TestNodeLinks)
			return ((TestNodeLinks) element).getParent();
		else
			if (element instanceof TreeNode) {
				TreeNode node = (TreeNode) element;
				if (node.isDisposed())
					return null;
				if (node.getTreeDB().getRootNode().equals(node.getShownParent()))
					return EclipseTracker.getTracker().getProject(node.getTreeDB());
				else
					return node.getShownParent();
			} else
				if (element instanceof TestNodeLinksGroup)
					return ((TestNodeLinksGroup) element).getParent();
		return null;
	}

	@Override
	public boolean hasChildren(Object element) {
		return getChildren(element).length > 0;
	}
}
