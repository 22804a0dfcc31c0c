/*
 * Supplies the links view's tree. For the viewer's input node, it builds one group per outgoing
 * reference (including references nested inside list attributes) and one group per reverse-link
 * name, and the linked nodes are each group's children. inputChanged must run first: it sets the
 * viewer and registers treeChangeListener on the TreeDBs that matter for the input. Tree events
 * are turned into sets of nodes to refresh, and refreshes are posted to the display thread with
 * asyncExec. stateListener also adds trees opened later to the tracked list.
 */
package com.galdafen.requality.eclipse.views;

import com.galdafen.requality.core.INodeChangeListener;
import com.galdafen.requality.core.ITreeChangeListener;
import com.galdafen.requality.core.NodeDesc;
import com.galdafen.requality.core.TreeChangeListener;
import com.galdafen.requality.core.TreeDB;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.core.TreeNodeChangeEvent;
import com.galdafen.requality.core.attribute.Attribute;
import com.galdafen.requality.core.attribute.AttributeType;
import com.galdafen.requality.core.attribute.ListValue;
import com.galdafen.requality.eclipse.RequalityPlugin;
import com.galdafen.requality.eclipse.core.ITreeStateListener;
import com.galdafen.requality.eclipse.core.TreesTracker;
import com.galdafen.requality.eclipse.ui.RequalityLCNF;
import com.galdafen.requality.nodetypes.VirtualNode;
import com.galdafen.requality.report.TraceabilityDataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;

/**
 * Content provider of the links view.
 */
public class RequalityContentLinksProvider implements ITreeContentProvider {

	/**
	 * Assigned only in inputChanged; every listener and getChildren dereference it.
	 */
	private TreeViewer viewer;

	/**
	 * TreeDBs carrying treeChangeListener; cleared and refilled on every input change.
	 */
	private ArrayList<TreeDB> dbs = new ArrayList<TreeDB>();

	private ITreeChangeListener treeChangeListener = new TreeChangeListener() {
		// Nodes whose refresh is already queued, so a burst of events for one node posts a single
		// runnable; null stands for a deletion.
		private List<TreeNode> dirtyNodes = new ArrayList<TreeNode>();

		private void guiRefresh(final TreeNode node) {
		  if(dirtyNodes.contains(node) || RequalityContentLinksProvider.this.viewer.getControl().isDisposed()){
		    return;
		  }
		  dirtyNodes.add(node);
			RequalityContentLinksProvider.this.viewer.getControl().getDisplay().asyncExec(new Runnable() {
				public void run() {
				  // Removed before refreshing, so events arriving after this point queue a new
				  // pass.
				  dirtyNodes.remove(node);
				  if(RequalityContentLinksProvider.this.viewer.getControl().isDisposed()){
				    return;
				  }
					Object o = RequalityContentLinksProvider.this.viewer.getInput();
					// A full refresh is done when the input is not a node, on deletion (null), or
					// when the changed node is the input itself, whose groups are rebuilt from its
					// attributes.
					if (o == null || !(o instanceof TreeNode) || node == null || ((TreeNode)o).getUUId().equals(node.getUUId())) {
						RequalityContentLinksProvider.this.viewer.refresh(true);
					} 
					// The node's own subtree is refreshed as well unless it is disposed or the
					// viewer is busy; for the input node both refreshes run.
					if(node != null && !node.isDisposed() && !RequalityContentLinksProvider.this.viewer.isBusy()){
						RequalityContentLinksProvider.this.viewer.refresh(node, true);
					}
				}
			});

		}

		// A move between parents A and B refreshes A, B and the node; a move within the same
		// parent refreshes that parent once.
		public void moved(TreeNode node, TreeNode oldParent) {
			if (oldParent != null) {
				guiRefresh(oldParent);
			}
			if (oldParent == null || !oldParent.equals(node.getParent())) {
				guiRefresh(node.getParent());
			}
			guiRefresh(node);
		}

		// Only a descriptor survives deletion, so the whole view is refreshed.
		public void deleted(NodeDesc node) {
			guiRefresh(null);
		}

		// An id, status, reference-typed or "__revlinks" change refreshes the node. A position
		// change refreshes the parent and ends the scan, since the parent's refresh covers the
		// node. Other attribute changes refresh nothing.
		public void changed(TreeNode node, Set<String> setts) {
			boolean changeIt = false;
			boolean changeParent = false;

			for (final String w : setts) {
				if (Attribute.affectsId(node, w) || Attribute.affectsStatus(node, w)) {
					changeIt = true;
				}
				if (Attribute.affectsPosition(node, w)) {
					changeParent = true;
				}
				if (!changeIt) {
					Attribute a = node.getAttribute(w);
					// Here "__revlinks" counts only when the node has an attribute of that name.
					if (a != null && (a.getRawType().equals(AttributeType.REFERENCE)
							|| w.equals("__revlinks"))) {
						changeIt = true;
					}
				}
				if (changeParent) {
					break;
				}
			}
			if (changeParent) {
				guiRefresh(node.getParent());
			} else if (changeIt) {
				guiRefresh(node);
			}

		}

        public void created(TreeNode node) {
            guiRefresh(node);
        }

		public void changed(final List<TreeNodeChangeEvent> changes) {
			// a null entry means a deletion and forces a full refresh
			final Set<TreeNode> toch = new HashSet<TreeNode>();

			for (TreeNodeChangeEvent ch : changes) {
				switch (ch.getType()) {
				case CHANGE:
					TreeNode node = ch.getTreeNodeTarget();
					boolean changeIt = false;
					boolean changeParent = false;
					// For CHANGE events argument 1 holds the changed attribute names; for MOVE it
					// holds the old parent.
					final Set<String> what = (Set<String>) ch.getArguments()[1];
					for (final String w : what) {
						if (Attribute.affectsId(node, w) || Attribute.affectsStatus(node, w)) {
							changeIt = true;
						}
						if (Attribute.affectsPosition(node, w)) {
							changeParent = true;
						}
						if (!changeIt) {
							Attribute a = node.getAttribute(w);
							// Because && binds tighter than ||, "__revlinks" counts here even when
							// getAttribute returns null.
							if (a != null && a.getRawType().equals(AttributeType.REFERENCE)
									|| w.equals("__revlinks")) {
								changeIt = true;
							}
						}
						if (changeParent) {
							break;
						}
					}
					if (changeParent) {
						toch.add(node.getParent());
					} else if (changeIt) {
						toch.add(node);
					}
					break;
				case CREATE:	
					toch.add(ch.getTreeNodeTarget());
					break;
				case DELETE:
					toch.add(null);
					break;
				case MOVE:
					node = ch.getTreeNodeTarget();
					toch.add(node);
					TreeNode old = (TreeNode) ch.getArguments()[1];
					if (old != null) {
						toch.add(old);
					}
					if (old == null || !old.equals(node.getParent())) {
						toch.add(node.getParent());
					}
					break;
				}
			}
			final Set<TreeNode> ftoch = toch;
			// Nothing is posted once the view's control is gone.
			if(RequalityContentLinksProvider.this.viewer.getControl().isDisposed()){
			  return;
			}
			RequalityContentLinksProvider.this.viewer.getControl().getDisplay().asyncExec(new Runnable() {
				public void run() {
					if(RequalityContentLinksProvider.this.viewer.getControl().isDisposed()){
					  return;
					}
					Object o = RequalityContentLinksProvider.this.viewer.getInput();
					// Any collected node causes a full refresh; e.g. a batch of changes only to
					// plain text attributes leaves the set empty, and nothing is refreshed while
					// the input is a node.
					if (o == null || !(o instanceof TreeNode) || ftoch.contains(null)) {
						RequalityContentLinksProvider.this.viewer.refresh(true);
					}else{
						if (ftoch.size() != 0) {
							RequalityContentLinksProvider.this.viewer.refresh(true);
						}
					}
				}
			});
		}
	};

	/**
	 * Follows the tracker: every opened tree is tracked and listened to, whatever the current
	 * input is.
	 */
	private ITreeStateListener stateListener = new ITreeStateListener() {
		public void open(TreeDB db) {
			dbs.add(db);
			db.addGUIListener(treeChangeListener);
		}

		public void delete(IProject proj) {
			// The deleted project's tree is found through the tracker by project.
			dbs.remove(TreesTracker.getTracker().getTree(proj));
		}

		public void close(TreeDB db) {
			dbs.remove(db);
		}
	};

	/**
	 * One group row: a link name, the node that owns it, the linked objects shown as children, and
	 * whether the links point back at the node.
	 */
	public static class TestNodeLinks {

		private String name;
		private Object[] nodes;
		private TreeNode target;
        private boolean isup;

		public TestNodeLinks(boolean up, TreeNode node, String name, Object[] linked) {
			this.nodes = linked;
			this.name = name;
			target = node;
			isup = up;
		}
		
		
        public boolean isUp(){
            return isup;
        }

		public Object[] getChildren() {
			return nodes;
		}

		public String toString() {
			// Reverse groups show the name given by getRevertName for the root tree; outgoing
			// groups show the raw key, e.g. "deps[1]".
			if(isup){
                return TraceabilityDataSource.getRevertName(VirtualNode.getRootTree(target.getTreeDB()), name);
            }
            return name;
		}

		public TreeNode getTarget() {
			return target;
		}
	}

	public void dispose() {
		RequalityPlugin.getTreesTracker().removeListener(stateListener);
	}

	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		// Removing before adding keeps the tracker from holding this listener twice after repeated
		// input changes.
		RequalityPlugin.getTreesTracker().removeListener(stateListener);
		if (!(viewer instanceof TreeViewer)) {
			throw new IllegalArgumentException();
		}
		this.viewer = (TreeViewer) viewer;
		for (TreeDB db : dbs) {
			db.removeGUIListener(treeChangeListener);
		}
		dbs.clear();
		RequalityPlugin.getTreesTracker().addListener(stateListener);
		if (newInput == null) {
			return;
		} else if (newInput instanceof TreeNode) {
			dbs.add(((TreeNode) newInput).getTreeDB());
		} else if (newInput instanceof IWorkspaceRoot) {
			dbs.addAll(Arrays.asList(RequalityPlugin.getTreesTracker().getTrees()));
		} else if (newInput instanceof Object[]) {
			// The first array element is cast to TreeNode, so an empty array or a non-node first
			// element throws.
			dbs.add(((TreeNode) (((Object[]) newInput)[0])).getTreeDB());
		} else if (newInput instanceof TreeDB) {
			dbs.add((TreeDB) newInput);
		} else {
			throw new IllegalArgumentException();
		}

		for (TreeDB db : dbs) {
			db.addGUIListener(treeChangeListener);
		}

		// Deferred so the refresh runs after the viewer finishes applying the new input.
		viewer.getControl().getDisplay().asyncExec(new Runnable() {
			public void run() {
				if (RequalityContentLinksProvider.this.viewer.getControl() != null
						&& !RequalityContentLinksProvider.this.viewer.getControl().isDisposed()) {
					RequalityContentLinksProvider.this.viewer.refresh();
				}
			}
		});
	}

	public Object[] getElements(Object inputElement) {
		return getChildren(inputElement);
	}

	/**
	 * Maps an input to the node whose links are shown: an open project gives its tree's root when
	 * one exists, TreeNode is itself, TreeDB gives its root, and anything else gives null.
	 */
	private TreeNode getTreeNode(Object parentElement) {
		TreeNode parent = null;
		if (parentElement instanceof IProject) {
			IProject project = (IProject) parentElement;
			if (!project.isOpen()) {
				return null;
			}
			if (TreesTracker.getTracker().getTree(project) != null
					&& TreesTracker.getTracker().getTree(project).getRootNode() != null) {
				parent = TreesTracker.getTracker().getTree(project).getRootNode();
			}
		}
		if (parentElement instanceof TreeNode) {
			parent = ((TreeNode) parentElement);
		}
		if (parentElement instanceof TreeDB) {
			parent = ((TreeDB) parentElement).getRootNode();
		}
		return parent;
	}

	/**
	 * Walks nested lists, building a path key per reference, e.g. "deps[1][0]". Each path is
	 * resolved from parent, and only resolved nodes are added. Values of other types are ignored.
	 */
	private void addListReferences(TreeNode parent, String key, Map<String, Object> links, ListValue lv) {
		if (lv.getType() == AttributeType.LIST) {
			for (int i = 0; i < lv.getValues().size(); i++) {
				addListReferences(parent, key + "[" + i + "]", links, (ListValue) lv.getValues().get(i));
			}
		} else if (lv.getType() == AttributeType.REFERENCE) {
			for (int i = 0; i < lv.getValues().size(); i++) {
				TreeNode node = parent.resolveLink((String) lv.getValues().get(i), null, key + "[" + i + "]");
				if (node != null) {
					links.put(key + "[" + i + "]", node);
				}
			}
		}
	}

	public Object[] getChildren(Object parentElement) {
		if (parentElement instanceof IProject) {
			IProject project = (IProject) parentElement;
			if (!project.isOpen()) {
				return new Object[0];
			}
		}
		// Only the exact input node (identity, not equals) gets link groups. Linked nodes shown
		// under a group are therefore leaves, which stops the tree from expanding endlessly along
		// cycles.
		if (parentElement instanceof TreeNode && parentElement == getTreeNode(viewer.getInput())) {
			TreeNode parent = getTreeNode(parentElement);
			Map<String, Object> links = new HashMap<String, Object>();
			Map<String, Object> rlinks = new HashMap<String, Object>();
			Object node;
			List<Attribute> attrs = new ArrayList<Attribute>(parent.getAttributes().values());
			for (Attribute a : attrs) {
				if (a != null) {
					if (a.getResultType().equals(AttributeType.REFERENCE)) {
						// An unresolved reference falls back to its label, so it still appears as
						// a group.
						node = parent.getLinkAttributeValue(a.getKey());
						if (node == null) {
							node = parent.getLinkLabel(a.getKey());
						}
						links.put(a.getKey(), node);
					}
					if (a.getResultType().equals(AttributeType.LIST)) {
						addListReferences(parent, a.getKey(), links, (ListValue) a.getRawValue());
					}
				}
			}
			// Reverse links map each referring node to link names. They are inverted into name →
			// referrers, e.g. {X:{a}, Y:{a}} becomes a → [X, Y].
			Map<TreeNode, Map<String, INodeChangeListener>> revlinks = parent.getRevertLinks();
			for (TreeNode nd : revlinks.keySet()) {
				for (String s : revlinks.get(nd).keySet()) {
					if (!rlinks.containsKey(s)) {
						rlinks.put(s, new ArrayList<TreeNode>());
					}
					((ArrayList<TreeNode>) rlinks.get(s)).add(nd);
				}
			}
			List<Object> tnl = new ArrayList<Object>();
			Set<String> fl = RequalityLCNF.getFilters(parent.getTreeDB());

			// bit 1: outgoing links, bit 2: reverse links
			if ((RequalityLCNF.getReferenceDirection() & (1)) == 1) {
				for (String s : links.keySet()) {
					// A null or empty filter set shows every name; otherwise only names in the set
					// are kept.
					if (fl != null && !fl.contains(s) && !fl.isEmpty()) {
						continue;
					}
					tnl.add(new TestNodeLinks(false, parent, s, new Object[] { links.get(s) }));
				}
			}
			if ((RequalityLCNF.getReferenceDirection() & (2)) == 2) {
				for (String s : rlinks.keySet()) {
					if (fl != null && !fl.contains(s) && !fl.isEmpty()) {
						continue;
					}
					// Each reverse group lists all referrers sharing that link name.
					tnl.add(new TestNodeLinks(true, parent, s, ((List<TreeNode>) rlinks.get(s)).toArray()));
				}
			}
			
			return tnl.toArray();
		} else if (parentElement instanceof TestNodeLinks) {
			return ((TestNodeLinks) parentElement).getChildren();
		} else {
			return new Object[0];
		}

	}

	/**
	 * A group's parent is its node; a node directly under the root reports its project; a disposed
	 * node has no parent.
	 */
	public Object getParent(Object element) {
		if (element instanceof TestNodeLinks) {
			return ((TestNodeLinks) element).getTarget();
			
		} else if (element instanceof TreeNode) {
			TreeNode node = (TreeNode) element;
			if (node.isDisposed()) {
				return null;
			} else if (node.getTreeDB().getRootNode().equals(node.getParent())) {
				return TreesTracker.getTracker().getProject(node.getTreeDB());
			} else {
				return node.getParent();
			}
		}
		return null;
	}

	public boolean hasChildren(Object element) {
		// Builds the full child list, so for the input node every group is recomputed.
		if (getChildren(element).length > 0) {
			return true;
		}
		return false;
	}

}
